/*
 * Renders the categories screen body as a scrolling column: a header row, then one card per
 * category from the UI state, each row keyed by the category id so rows keep their identity when
 * the list changes.
 */
package com.prirevo.app.ui.categories

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun BoxScope.CategoriesList(
    state: State<CategoriesUiState>,
    onOpen: (Int) -> Unit,
    vm: CategoriesViewModel,
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item { SectionHeader("Categories") }
        // Key, content type and row content all index this one list, so they agree on which
        // category sits at index i.
        val categories = state.value.categories
        // Category ids must be unique here, since Compose rejects duplicate keys in a lazy list.
        items(
            categories.size,
            key = ItemKeyAt({ it.id }, categories),
            contentType = ContentTypeAt(NullContentType, categories),
        ) { i -> CategoryItemContent(categories, i, onOpen, vm) }
    }
}
