package com.prirevo.app.ui.categories

import com.prirevo.app.data.CategoryDto

// Maps a list index to the content type of the item at that index.
internal class ContentTypeAt(private val contentType: (CategoryDto) -> Any?, private val items: List<CategoryDto>) : (Int) -> Any? {
    /**
     * The index must be within items, as ItemKeyAt also requires.
     */
    override fun invoke(i: Int) = contentType(items[i])
}
