/*
 * Builds the top bar's actions in this order: a search toggle, an overflow button that anchors the
 * account dropdown, then the caller's extra actions. The search and menu flags are MutableStates
 * passed in from outside, so other code can read and reset them.
 */
@file:Suppress("SUPERTYPE_IS_EXTENSION_FUNCTION_TYPE")

package com.prirevo.app.ui.mails

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal class TopAppBarActions(
    private val showSearch: MutableState<Boolean>,
    private val vm: MailsViewModel,
    private val topBarActions: @Composable () -> Unit,
    private val accountMenu: MutableState<Boolean>,
    private val state: State<MailsUiState>,
) : @Composable RowScope.() -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        // The flag is flipped first, so the query is cleared only when search has just been
        // hidden, and closing search drops any active filter.
        IconButton(onClick = { showSearch.value = !showSearch.value; if (!showSearch.value) vm.setQuery("") }) {
            Icon(Icons.Default.Search, "Suche")
        }
        // The box anchors the account dropdown to its button
        Box {
            IconButton(onClick = { accountMenu.value = true }) { Icon(Icons.Default.MoreVert, "Mehr") }
            DropdownMenu(expanded = accountMenu.value, onDismissRequest = { accountMenu.value = false }) {
                // The items get the same menu flag, so picking an account closes this dropdown.
                AccountMenuItems(vm, accountMenu, state).invoke(this)
            }
        }
        topBarActions()
    }
}
