/*
 * Click handler that passes the bound category's id to onOpen.
 */
package com.prirevo.app.ui.categories

import com.prirevo.app.data.CategoryDto

internal class OpenCategoryAction(private val onOpen: (Int) -> Unit, val c: CategoryDto) : () -> Unit {
    override fun invoke() = onOpen(c.id)
}
