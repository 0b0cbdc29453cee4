/*
 * Renders the mail list screen from a MailsViewModel. MailsScreen collects vm.state once and
 * passes that MailsUiState snapshot down to FilterRow, MailList and MailRow, which only read it
 * and send every user action back as a vm call. UI-only flags (search field, account menu, delete
 * dialog) live in local remembered state, so the view model never sees them. The top bar switches
 * between a normal bar and a selection bar on state.selectionMode, and bulk actions operate on
 * state.selected. MailList asks vm.loadMore for the next page as the list is scrolled near its
 * end.
 */
package com.prirevo.app.ui.mails

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AlternateEmail
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MarkEmailRead
import androidx.compose.material.icons.filled.MarkEmailUnread
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.SelectAll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.prirevo.app.data.EmailSummaryDto
import com.prirevo.app.ui.CategoryBadge
import com.prirevo.app.ui.SnackbarMessages
import com.prirevo.app.ui.formatShortTime
import com.prirevo.app.ui.parseColor

/** Mail list screen with search, filters and bulk delete. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MailsScreen(
    vm: MailsViewModel,
    onOpenEmail: (Long) -> Unit,
    topBarActions: @Composable () -> Unit,
) {
    // collectAsState recomposes the screen on each new state emission, and every child below reads
    // this same snapshot.
    val state by vm.state.collectAsState()
    val snackbar = remember { SnackbarHostState() }
    // Only showSearch uses rememberSaveable and survives configuration changes; the account menu
    // and delete dialog use plain remember and close again on recreation.
    var showSearch by rememberSaveable { mutableStateOf(false) }
    var accountMenu by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }

    // A pending message takes precedence over an error; either is shown once and then consumed.
    SnackbarMessages(snackbar, state.message, state.error) { vm.consumeMessage() }

    Scaffold(
        topBar = {
            if (state.selectionMode) {
                // This bar replaces the title, search and account controls, and topBarActions is
                // not shown in this mode; the title count is state.selected.size.
                TopAppBar(
                    title = { Text("${state.selected.size} selected", maxLines = 1, overflow = TextOverflow.Ellipsis) },
                    navigationIcon = { TextButton({ vm.clearSelection() }) { Text("Cancel") } },
                    actions = {
                        IconButton({ vm.selectAllLoaded() }) { Icon(Icons.Filled.SelectAll, "Select all") }
                        IconButton({ vm.markSelectedRead(true) }) { Icon(Icons.Filled.MarkEmailRead, "Mark read") }
                        IconButton({ vm.markSelectedRead(false) }) { Icon(Icons.Filled.MarkEmailUnread, "Mark unread") }
                        TextButton({ confirmDelete = true }) { Text("Delete") }
                    },
                    colors = TopAppBarDefaults.topAppBarColors(
                        containerColor = MaterialTheme.colorScheme.secondaryContainer,
                    ),
                )
            } else {
                TopAppBar(
                    title = { Text("Mails") },
                    actions = {
                        IconButton({ showSearch = !showSearch }) {
                            // One button both opens and closes the field; closing it never calls
                            // setQuery, so a typed query stays in state and keeps filtering the
                            // list.
                            Icon(if (showSearch) Icons.Filled.Close else Icons.Filled.Search, contentDescription = "Search")
                        }
                        Box {
                            // The surrounding Box anchors the DropdownMenu to this button, so the
                            // menu opens beside it.
                            IconButton({ accountMenu = true }) {
                                Icon(Icons.Filled.AlternateEmail, contentDescription = "Account")
                            }
                            DropdownMenu(accountMenu, onDismissRequest = { accountMenu = false }) {
                                // Passing null to setAccount stands for no account filter; each
                                // account entry passes its id, and both choices close the menu.
                                DropdownMenuItem(
                                    text = { Text("All accounts") },
                                    onClick = { vm.setAccount(null); accountMenu = false },
                                )
                                // The label falls back to emailAddress only when displayName is
                                // null, so a blank displayName shows as a blank entry.
                                state.accounts.forEach { a ->
                                    DropdownMenuItem(
                                        text = { Text(a.displayName ?: a.emailAddress) },
                                        onClick = { vm.setAccount(a.id); accountMenu = false },
                                    )
                                }
                            }
                        }
                        topBarActions()
                    },
                )
            }
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            if (showSearch) {
                OutlinedTextField(
                    value = state.query,
                    onValueChange = { vm.setQuery(it) },
                    singleLine = true,
                    placeholder = { Text("Search subject, body, sender") },
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
                )
            }
            // The filter chips sit above the PullToRefreshBox, so only the list responds to the
            // pull gesture.
            FilterRow(state, vm)
            // The indicator follows state.syncing rather than a local flag, so it stays visible
            // until the view model clears syncing.
            PullToRefreshBox(
                isRefreshing = state.syncing,
                onRefresh = { vm.syncAndRefresh() },
                modifier = Modifier.fillMaxSize(),
            ) {
                MailList(state, vm, onOpenEmail)
            }
        }
    }

    // The dialog is composed outside the Scaffold, so it covers the whole screen, bars included.
    if (confirmDelete) {
        // Because this state is remembered inside the if block, it is discarded when the dialog
        // closes, and every new dialog starts with the box ticked.
        var onServer by remember { mutableStateOf(true) }
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text("Delete ${state.selected.size} mail(s)?") },
            text = {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The checkbox value is read only when Delete is pressed and is passed as the
                    // single argument to deleteSelected.
                    Checkbox(checked = onServer, onCheckedChange = { onServer = it })
                    Text("Also delete from the mail server (moves to Trash)")
                }
            },
            confirmButton = {
                TextButton({ confirmDelete = false; vm.deleteSelected(onServer) }) { Text("Delete") }
            },
            dismissButton = { TextButton({ confirmDelete = false }) { Text("Cancel") } },
        )
    }
}

/**
 * Draws the filter chips in one horizontal row. "All" is selected only when the filter is
 * MailFilter.All and unreadOnly is false, and tapping it resets both. The Unread chip toggles on
 * its own and combines with any category filter. A category or Uncategorized chip toggles: tapping
 * the active one returns to All. For example, with filter Category(3), tapping chip 3 sets All,
 * while tapping chip 5 sets Category(5).
 */
@Composable
private fun FilterRow(state: MailsUiState, vm: MailsViewModel) {
    LazyRow(
        contentPadding = PaddingValues(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item {
            FilterChip(
                selected = state.filter == MailFilter.All && !state.unreadOnly,
                onClick = { vm.setFilter(MailFilter.All); vm.setUnreadOnly(false) },
                label = { Text("All") },
            )
        }
        item {
            FilterChip(
                selected = state.unreadOnly,
                onClick = { vm.setUnreadOnly(!state.unreadOnly) },
                label = { Text("Unread") },
            )
        }
        // LazyRow requires each key to be unique, so category ids must not repeat within
        // state.categories.
        items(state.categories, key = { it.id }) { c ->
            FilterChip(
                selected = (state.filter as? MailFilter.Category)?.id == c.id,
                onClick = { vm.setFilter(if ((state.filter as? MailFilter.Category)?.id == c.id) MailFilter.All else MailFilter.Category(c.id)) },
                label = { Text(c.name) },
            )
        }
        item {
            FilterChip(
                selected = state.filter == MailFilter.Uncategorized,
                onClick = { vm.setFilter(if (state.filter == MailFilter.Uncategorized) MailFilter.All else MailFilter.Uncategorized) },
                label = { Text("Uncategorized") },
            )
        }
    }
}

/**
 * Shows the loaded mails, an empty-list text and a loading spinner, and asks for the next page
 * near the end of the list.
 */
@Composable
internal fun MailList(state: MailsUiState, vm: MailsViewModel, onOpen: (Long) -> Unit) {
    val listState = rememberLazyListState()
    // derivedStateOf recomposes readers only when the boolean flips, not on every scroll frame
    // that changes layoutInfo.
    val nearEnd by remember {
        derivedStateOf {
            // For example, with 50 items and item 45 as the last visible one, 45 >= 45 is true.
            // With nothing laid out, the index defaults to 0 and the test passes for any total
            // below 6, so a short or empty list counts as near the end at once.
            val last = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
            last >= listState.layoutInfo.totalItemsCount - 5
        }
    }
    // Keying on items.size restarts the effect after a page arrives, so loadMore is asked again
    // while the user is still near the end; if nothing changes, it is not asked again.
    LaunchedEffect(nearEnd, state.items.size) { if (nearEnd) vm.loadMore() }

    LazyColumn(Modifier.fillMaxSize(), state = listState) {
        // The empty text waits for loading to finish, so the first load shows only the spinner.
        // Both the text and the spinner count toward totalItemsCount above.
        if (state.items.isEmpty() && !state.loading) {
            item {
                Text(
                    "No mails.", modifier = Modifier.padding(24.dp), color = MaterialTheme.colorScheme.outline,
                )
            }
        }
        // Keying rows by id keeps each row's state and the scroll position attached to the same
        // mail when the list changes. A tap calls onOpen, while a long press toggles selection.
        items(state.items, key = { it.id }) { m ->
            MailRow(
                m = m,
                selected = state.selected.contains(m.id),
                onClick = { onOpen(m.id) },
                onLongClick = { vm.toggleSelect(m.id) },
            )
        }
        if (state.loading) {
            item {
                Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
                }
            }
        }
    }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun MailRow(
    m: EmailSummaryDto,
    selected: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
) {
    val name = m.fromName?.takeIf { it.isNotBlank() } ?: m.fromAddress ?: "(unknown)"
    // Unread mails get bold name, time and subject, so read state shows without an extra icon.
    val bold = !m.isRead
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (selected) MaterialTheme.colorScheme.primaryContainer else Color.Transparent)
            .combinedClickable(onClick = onClick, onLongClick = onLongClick)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Avatar / tick
        Box(
            Modifier.size(40.dp).background(
                if (selected) MaterialTheme.colorScheme.primary
                else parseColor(m.categoryColor, MaterialTheme.colorScheme.secondary),
                CircleShape,
            ),
            contentAlignment = Alignment.Center,
        ) {
            // A selected row shows a check in place of the letter. Otherwise the row shows the
            // first character of name uppercased, and "?" appears only when name is an empty
            // string.
            if (selected) Icon(Icons.Filled.CheckCircle, null, tint = MaterialTheme.colorScheme.onPrimary)
            else Text(
                (name.firstOrNull()?.toString() ?: "?").uppercase(),
                color = Color.White,
                fontWeight = FontWeight.Bold,
            )
        }
        Spacer(Modifier.width(12.dp))
        // The weight gives this column the width left after the avatar and spacer, so long text is
        // ellipsized instead of pushing past the row.
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The name takes the spare width of this inner row, so the attachment icon and
                // time stay visible at the right end.
                Text(
                    name, modifier = Modifier.weight(1f),
                    fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                if (m.hasAttachments) {
                    Icon(Icons.Filled.AttachFile, contentDescription = "Attachment", modifier = Modifier.size(16.dp))
                }
                Text(
                    formatShortTime(m.receivedAt),
                    style = MaterialTheme.typography.labelSmall,
                    fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal,
                    modifier = Modifier.padding(start = 6.dp),
                )
            }
            Text(
                m.subject ?: "(no subject)",
                maxLines = 1, overflow = TextOverflow.Ellipsis,
                fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal,
                style = MaterialTheme.typography.bodyMedium,
            )
            // A null snippet still renders an empty line, which keeps row heights equal.
            Text(
                m.snippet ?: "",
                maxLines = 1, overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // The badge and the account text are each optional; with both null the row adds only
            // its top padding.
            Row(modifier = Modifier.padding(top = 2.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                m.categoryName?.let { CategoryBadge(it, m.categoryColor) }
                m.accountEmail?.let {
                    Text(
                        it,
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.outline,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}
