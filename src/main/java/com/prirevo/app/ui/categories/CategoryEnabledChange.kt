package com.prirevo.app.ui.categories

import com.prirevo.app.data.CategoryDto

/**
 * Forwards the switch state as this category's notify setting.
 */
internal class CategoryEnabledChange(private val vm: CategoriesViewModel, val c: CategoryDto) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) { vm.update(c.id, notify = enabled) }
}
