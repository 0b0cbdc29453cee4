package com.prirevo.app.ui.accounts

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.prirevo.app.data.AccountDto
import com.prirevo.app.ui.SnackbarMessages
import com.prirevo.app.ui.formatLongTime

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AccountsScreen(
    vm: AccountsViewModel,
    onAddAccount: () -> Unit,
    onEditAccount: (Int) -> Unit,
    topBarActions: @Composable () -> Unit,
) {
    val state by vm.state.collectAsState()
    val snackbar = remember { SnackbarHostState() }
    var toDelete by remember { mutableStateOf<AccountDto?>(null) }

    SnackbarMessages(snackbar, state.message, state.error) { vm.consumeMessage() }

    Scaffold(
        topBar = { TopAppBar(title = { Text("Accounts") }, actions = { topBarActions() }) },
        snackbarHost = { SnackbarHost(snackbar) },
        floatingActionButton = {
            if (state.accounts.size < MAX_ACCOUNTS) {
                FloatingActionButton(onClick = onAddAccount) { Icon(Icons.Default.Add, "Add account") }
            }
        },
    ) { padding ->
        PullToRefreshBox(
            isRefreshing = state.loading,
            onRefresh = { vm.load() },
            modifier = Modifier.padding(padding).fillMaxSize(),
        ) {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                if (state.accounts.isEmpty() && !state.loading) item { Text("No mail accounts yet.") }
                items(state.accounts, key = { it.id }) { acc ->
                    AccountCard(
                        acc,
                        onActive = { vm.setActive(acc, it) },
                        onSync = { vm.sync(acc.id) },
                        onEdit = { onEditAccount(acc.id) },
                        onDelete = { toDelete = acc },
                    )
                }
            }
        }
    }

    toDelete?.let { acc ->
        AlertDialog(
            onDismissRequest = { toDelete = null },
            title = { Text("Delete account?") },
            text = { Text("${acc.emailAddress} and its imported mails will be removed.") },
            confirmButton = {
                TextButton({ vm.delete(acc.id); toDelete = null }) { Text("Delete") }
            },
            dismissButton = { TextButton(onClick = { toDelete = null }) { Text("Cancel") } },
        )
    }
}

@Composable
private fun AccountCard(
    acc: AccountDto,
    onActive: (Boolean) -> Unit,
    onSync: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
) {
    val small = MaterialTheme.typography.bodySmall
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp)) {
            Text(acc.emailAddress, style = MaterialTheme.typography.titleMedium)
            if (!acc.displayName.isNullOrBlank()) Text(acc.displayName, style = MaterialTheme.typography.bodyMedium)
            Text("${acc.emailCount} mails", style = small)
            Text(acc.lastSyncedAt?.let { "Last sync: ${formatLongTime(it)}" } ?: "Never synced", style = small)
            if (acc.lastError != null) Text(acc.lastError, style = small, color = MaterialTheme.colorScheme.error)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Active", Modifier.padding(end = 8.dp))
                Switch(checked = acc.isActive, onCheckedChange = onActive)
                Spacer(Modifier.weight(1f))
                IconButton(onClick = onSync) { Icon(Icons.Default.Sync, "Sync now") }
                IconButton(onClick = onEdit) { Icon(Icons.Default.Edit, "Edit") }
                IconButton(onClick = onDelete) { Icon(Icons.Default.Delete, "Delete") }
            }
        }
    }
}
