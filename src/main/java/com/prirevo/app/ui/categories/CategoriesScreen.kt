/*
 * Renders the category list screen. It collects the view model's state, shows each category as a
 * card in a pull-to-refresh list, and sends user actions back to the view model as load, update,
 * create, reapply and consumeMessage calls. Remembered local flags, not the view model, decide
 * which dialog is open, so each dialog closes by resetting its flag. CategoryDialog is a
 * standalone form that hands the chosen name, colour and notify flag to its callbacks, and
 * CategoryCard draws one category and forwards its taps and switch changes.
 */
package com.prirevo.app.ui.categories

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.NotificationsOff
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import com.prirevo.app.data.CategoryDto
import com.prirevo.app.ui.CATEGORY_COLORS
import com.prirevo.app.ui.ColorDot
import com.prirevo.app.ui.SnackbarMessages
import com.prirevo.app.ui.parseColor

/**
 * Hosts the list and both dialogs. onOpen receives the tapped category's id, and topBarActions is
 * drawn after the re-sort button in the app bar.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CategoriesScreen(
    vm: CategoriesViewModel,
    onOpen: (Int) -> Unit,
    topBarActions: @Composable () -> Unit,
) {
    // Collecting here recomposes the screen whenever the view model publishes new state, so the
    // list, the refresh indicator and the snackbar all follow it.
    val state by vm.state.collectAsState()
    val snackbar = remember { SnackbarHostState() }
    // These flags are held by remember rather than rememberSaveable, so an open dialog is not kept
    // across a configuration change.
    var showAdd by remember { mutableStateOf(false) }
    var showReapply by remember { mutableStateOf(false) }

    // Hands the current message and error to SnackbarMessages, with a callback that tells the view
    // model to consume them.
    SnackbarMessages(snackbar, state.message, state.error) { vm.consumeMessage() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Categories") },
                actions = {
                    IconButton(onClick = { showReapply = true }) {
                        Icon(Icons.Default.Refresh, contentDescription = "Re-apply all rules")
                    }
                    topBarActions()
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
        floatingActionButton = {
            FloatingActionButton(onClick = { showAdd = true }) { Icon(Icons.Default.Add, "Add") }
        },
    ) { padding ->
        PullToRefreshBox(
            isRefreshing = state.loading,
            onRefresh = { vm.load() },
            modifier = Modifier.padding(padding).fillMaxSize(),
        ) {
            // The refresh indicator is driven by state.loading, so it stays visible until that
            // flag turns false again.
            LazyColumn(
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Keying by id keeps each card's composition tied to its category when entries
                // move or disappear. Ids must be unique, since LazyColumn rejects duplicate keys.
                items(state.categories, key = { it.id }) { cat ->
                    CategoryCard(cat, onClick = { onOpen(cat.id) }, onNotify = { vm.update(cat.id, notify = it) })
                }
            }
        }
    }

    if (showAdd) {
        // A new category starts with an empty name, so Save begins disabled, along with the first
        // palette colour and notifications on. The dialog closes right after vm.create is called,
        // without waiting for any result.
        CategoryDialog(
            title = "New category",
            initialName = "",
            initialColor = CATEGORY_COLORS[0],
            initialNotify = true,
            onDismiss = { showAdd = false },
            onSave = { name, color, notify ->
                vm.create(name, color, notify)
                showAdd = false
            },
        )
    }

    if (showReapply) {
        // Confirmation before re-running the rules over all stored mails;
        // manually categorised mails are only included when opted in.
        var alsoManual by remember { mutableStateOf(false) }
        // alsoManual is remembered inside this if block, so it leaves composition when the dialog
        // closes and is false again the next time the dialog opens.
        AlertDialog(
            onDismissRequest = { showReapply = false },
            title = { Text("Re-sort all mails?") },
            text = {
                Column {
                    Text(
                        "All stored mails will be categorised again using the current rules.",
                    )
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(
                            checked = alsoManual,
                            onCheckedChange = { alsoManual = it },
                        )
                        Text("Also re-sort mails I categorised manually")
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    vm.reapply(alsoManual)
                    showReapply = false
                }) { Text("Re-sort all") }
            },
            dismissButton = {
                TextButton(onClick = { showReapply = false }) { Text("Cancel") }
            },
        )
    }
}

/**
 * The whole card opens the category on click, while the Switch consumes its own taps, so toggling
 * notify does not also open it.
 */
@Composable
internal fun CategoryCard(dto: CategoryDto, onClick: () -> Unit, onNotify: (Boolean) -> Unit) {
    Card(modifier = Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            ColorDot(dto.color, size = 16)
            Spacer(Modifier.width(12.dp))
            // Weight 1 gives the text all the width left over, which keeps the icons and switch at
            // the right edge.
            Column(Modifier.weight(1f)) {
                Text(dto.name, style = MaterialTheme.typography.titleMedium)
                // A null rules list counts as zero. For example, 12 mails, 3 unread and null rules
                // shows "12 mails · 3 unread · 0 rules".
                Text(
                    "${dto.emailCount} mails · ${dto.unreadCount} unread · ${dto.rules?.size ?: 0} rules",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The bell is decorative, with no content description, and mirrors the same notify
            // flag as the switch beside it.
            Icon(
                if (dto.notify) Icons.Default.Notifications else Icons.Default.NotificationsOff,
                contentDescription = null, modifier = Modifier.size(18.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // The switch shows dto.notify as given and only reports the new value, so the card
            // changes only once the caller's data changes.
            Switch(checked = dto.notify, onCheckedChange = onNotify,
                modifier = Modifier.padding(start = 4.dp))
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null,
                modifier = Modifier.padding(start = 8.dp))
        }
    }
}

/**
 * Save passes the current edits to onSave but does not close the dialog. The caller decides that,
 * as CategoriesScreen does by clearing showAdd.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun CategoryDialog(
    title: String,
    initialName: String,
    initialColor: String,
    initialNotify: Boolean,
    onDismiss: () -> Unit,
    onSave: (name: String, color: String, notify: Boolean) -> Unit,
) {
    // The initial values are read only on first composition, because remember has no keys here, so
    // later changes to the parameters do not reset the fields.
    var name by remember { mutableStateOf(initialName) }
    var color by remember { mutableStateOf(initialColor) }
    var notify by remember { mutableStateOf(initialNotify) }
    // Save stays disabled while the name is blank, so an empty or whitespace-only name never
    // reaches onSave. A valid name is passed on untrimmed.
    AlertDialog(
        onDismissRequest = onDismiss,
        // A platform-width dialog window is measured at 320dp and then at its frame's width. Where
        // these differ (Robolectric gives it the whole screen), the FlowRow wraps differently in
        // each pass and layout never settles, so AlertDialog's own width limits apply instead.
        properties = DialogProperties(usePlatformDefaultWidth = false),
        confirmButton = {
            TextButton(onClick = { onSave(name, color, notify) }, enabled = name.isNotBlank()) { Text("Save") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Names are capped at 60 characters.
                OutlinedTextField(
                    value = name, onValueChange = { name = it.take(60) },
                    label = { Text("Name") }, singleLine = true,
                )
                // Each palette entry becomes a 28dp circle, and the FlowRow wraps them onto
                // further lines when the dialog is narrow.
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The selected colour gets a 3dp border. An initialColor missing from
                    // CATEGORY_COLORS highlights no circle, yet it is still what Save sends until
                    // another circle is tapped.
                    CATEGORY_COLORS.forEach { c ->
                        Box(
                            modifier = Modifier.size(28.dp).clip(CircleShape)
                                .background(parseColor(c, Color.Gray))
                                .border(
                                    width = if (color == c) 3.dp else 0.dp,
                                    color = MaterialTheme.colorScheme.onSurface, shape = CircleShape,
                                )
                                .clickable { color = c },
                        )
                    }
                }
                // The weighted label takes the spare width so the switch sits at the right edge.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Notify me for new mails", modifier = Modifier.weight(1f))
                    Switch(checked = notify, onCheckedChange = { notify = it })
                }
            }
        },
    )
}
