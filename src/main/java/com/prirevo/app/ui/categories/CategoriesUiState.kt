/*
 * Immutable snapshot of the categories screen: the list plus loading, error and message fields.
 */
package com.prirevo.app.ui.categories

import com.prirevo.app.data.CategoryDto

data class CategoriesUiState(
    val categories: List<CategoryDto> = emptyList(),
    val loading: Boolean = false,
    val error: String? = null,
    val message: String? = null,
)
