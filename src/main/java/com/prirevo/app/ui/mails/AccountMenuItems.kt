/*
 * Fills a dropdown with an "all accounts" entry followed by one entry per account in the current
 * UI state. Choosing any entry closes the menu by clearing the shared flag, then passes the
 * account id, or null for all accounts, to the view model.
 */
@file:Suppress("SUPERTYPE_IS_EXTENSION_FUNCTION_TYPE")

package com.prirevo.app.ui.mails

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.prirevo.app.data.AccountDto

internal class AccountMenuItems(
    private val vm: MailsViewModel,
    private val accountMenu: MutableState<Boolean>,
    private val state: State<MailsUiState>,
) : @Composable ColumnScope.() -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        DropdownMenuItem(text = { Text("Alle Konten") }, onClick = { accountMenu.value = false; vm.setAccount(null) })
        // Reading state.value during composition makes the list recompose when the accounts
        // change; an empty list leaves only the "all accounts" entry.
        state.value.accounts.forEach { a: AccountDto ->
            DropdownMenuItem(
                text = { AccountItemText(a) },
                onClick = { accountMenu.value = false; vm.setAccount(a.id) })
        }
    }
}

/** Names an account by its display name, or by its e-mail address when it has none. */
@Composable
internal fun AccountItemText(a: AccountDto) {
    Text(a.displayName ?: a.emailAddress)
}
