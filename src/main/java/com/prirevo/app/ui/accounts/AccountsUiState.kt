/*
 * Immutable snapshot of the accounts screen: mailbox and provider lists, separate loading, saving
 * and testing flags, and error and message texts shown to the user.
 */
package com.prirevo.app.ui.accounts

import com.prirevo.app.data.AccountDto
import com.prirevo.app.data.ProviderDto

data class AccountsUiState(
    val accounts: List<AccountDto> = emptyList(),
    val providers: List<ProviderDto> = emptyList(),
    val loading: Boolean = false,
    val saving: Boolean = false,
    val testing: Boolean = false,
    val error: String? = null,
    val message: String? = null
)
