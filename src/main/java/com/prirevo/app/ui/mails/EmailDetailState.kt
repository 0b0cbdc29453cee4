/*
 * Holds one immutable snapshot of email detail state; the defaults describe the start, with
 * loading set and no email, categories, error, info or deletion yet.
 */
package com.prirevo.app.ui.mails

import com.prirevo.app.data.CategoryDto
import com.prirevo.app.data.EmailDetailDto

data class EmailDetailState(
    val email: EmailDetailDto? = null,
    val categories: List<CategoryDto> = emptyList(),
    val loading: Boolean = true,
    val error: String? = null,
    val info: String? = null,
    val deleted: Boolean = false,
)
