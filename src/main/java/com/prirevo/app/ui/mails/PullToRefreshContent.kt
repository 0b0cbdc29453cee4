/*
 * Supplies the pull-to-refresh content by drawing the mail list from the current UI state, the
 * view model and the open-email callback. Reading state.value here makes the list redraw whenever
 * the state changes.
 */
@file:Suppress("SUPERTYPE_IS_EXTENSION_FUNCTION_TYPE")

package com.prirevo.app.ui.mails

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

internal class PullToRefreshContent(
    private val vm: MailsViewModel,
    private val onOpenEmail: (Long) -> Unit,
    private val state: State<MailsUiState>,
) : @Composable BoxScope.() -> Unit {
    @Composable
    override fun invoke(boxScope: BoxScope) {
        MailList(state.value, vm, onOpenEmail)
    }
}
