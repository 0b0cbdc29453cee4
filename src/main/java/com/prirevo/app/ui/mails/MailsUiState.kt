package com.prirevo.app.ui.mails

import com.prirevo.app.data.AccountDto
import com.prirevo.app.data.CategoryDto
import com.prirevo.app.data.EmailSummaryDto

/** Which category the mail list is limited to. */
sealed interface MailFilter {
    data object All : MailFilter
    data object Uncategorized : MailFilter
    data class Category(val id: Int) : MailFilter
}

/**
 * page is the last page loaded; items holds all pages loaded so far.
 */
data class MailsUiState(
    val items: List<EmailSummaryDto> = emptyList(),
    val total: Int = 0,
    val page: Int = 0,
    val loading: Boolean = false,
    val syncing: Boolean = false,
    val error: String? = null,
    val message: String? = null,
    val filter: MailFilter = MailFilter.All,
    val accountId: Int? = null,
    val unreadOnly: Boolean = false,
    val query: String = "",
    val selected: Set<Long> = emptySet(),
    val categories: List<CategoryDto> = emptyList(),
    val accounts: List<AccountDto> = emptyList(),
) {
    val canLoadMore: Boolean get() = items.size < total
    val selectionMode: Boolean get() = selected.isNotEmpty()
}
