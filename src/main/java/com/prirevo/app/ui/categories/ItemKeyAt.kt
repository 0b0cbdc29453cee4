package com.prirevo.app.ui.categories

import com.prirevo.app.data.CategoryDto

// Maps a list index to the stable key of the item at that index.
internal class ItemKeyAt(private val key: (CategoryDto) -> Any, private val items: List<CategoryDto>) : (Int) -> Any {
    /**
     * The index must be within items. Keys must be unique.
     */
    override fun invoke(i: Int) = key(items[i])
}
