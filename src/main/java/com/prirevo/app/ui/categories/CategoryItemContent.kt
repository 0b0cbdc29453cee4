/*
 * Builds the card for the category at index i, which must be within items, and wraps the open and
 * notify-toggle callbacks in remembered objects.
 */
package com.prirevo.app.ui.categories

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.prirevo.app.data.CategoryDto

@Composable
internal fun LazyItemScope.CategoryItemContent(
    items: List<CategoryDto>,
    i: Int,
    onOpen: (Int) -> Unit,
    vm: CategoriesViewModel,
) {
    val c = items[i]
    // A different category value makes remember build fresh callbacks, so they never act on a
    // stale category.
    CategoryCard(
        c,
        remember(onOpen, c) { OpenCategoryAction(onOpen, c) },
        remember(vm, c) { CategoryEnabledChange(vm, c) },
    )
}
