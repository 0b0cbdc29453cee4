/*
 * Places a refresh button that raises the reapply flag, followed by the caller's extra actions, in
 * the top bar row.
 */
package com.prirevo.app.ui.categories

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.TopBarActions(topBarActions: @Composable () -> Unit, showReapply: MutableState<Boolean>) {
    // Only sets the flag; whatever observes showReapply acts on it, and nothing here clears it.
    IconButton(onClick = { showReapply.value = true }) {
        Icon(Icons.Default.Refresh, contentDescription = "Reapply")
    }
    topBarActions()
}
