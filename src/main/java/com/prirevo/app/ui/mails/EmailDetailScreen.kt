/*
 * Shows one stored email and lets the user change its read state, delete it or move it to another
 * category. EmailDetailScreen keys its view model by email id and asks it to load once per id. It
 * then renders the emitted state as a spinner, an error or EmailContent. EmailContent lays out the
 * header rows and the body, using a WebView for HTML and selectable text otherwise. CategoryPicker
 * passes category choices and the auto-learn toggle to the same view model, and the screen leaves
 * through onBack once the state reports the email deleted.
 */
package com.prirevo.app.ui.mails

import android.webkit.WebView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.MailOutline
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.viewmodel.compose.viewModel
import com.prirevo.app.data.CategoryDto
import com.prirevo.app.data.EmailDetailDto
import com.prirevo.app.ui.Centered
import com.prirevo.app.ui.ColorDot
import com.prirevo.app.ui.ErrorText
import com.prirevo.app.ui.InfoText
import com.prirevo.app.ui.LabeledRow
import com.prirevo.app.ui.formatLongTime

/**
 * The view model key includes emailId, so opening a different email gets its own view model
 * instance instead of reusing one that still holds the previous email's state.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EmailDetailScreen(
    emailId: Long,
    onBack: () -> Unit,
    model: EmailDetailViewModel = viewModel(key = "email_$emailId"),
) {
    val state by model.state.collectAsState()
    val confirmDelete = remember { mutableStateOf(false) }

    // Keyed on emailId, so load runs on first composition and again only if the id changes;
    // recompositions caused by state updates do not reload.
    LaunchedEffect(emailId) { model.load(emailId) }
    // This effect restarts whenever deleted changes, and it also runs on first composition with
    // deleted false, so the check is needed before navigating back.
    LaunchedEffect(state.deleted) { if (state.deleted) onBack() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") } },
                actions = {
                    IconButton(onClick = { model.toggleRead() }) { Icon(Icons.Default.MailOutline, "Toggle read") }
                    IconButton(onClick = { confirmDelete.value = true }) { Icon(Icons.Default.Delete, "Delete") }
                },
            )
        },
    ) { padding ->
        val email = state.email
        Box(modifier = Modifier.padding(padding).fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // Branch order matters: the spinner shows only while loading with nothing to display,
            // so an email already on screen stays visible during a reload; a null email when not
            // loading falls through to the error text.
            when {
                state.loading && email == null -> Centered { CircularProgressIndicator() }
                email == null -> Column(Modifier.padding(16.dp)) { ErrorText(state.error) }
                else -> EmailContent(email, state, model)
            }
        }
    }

    if (confirmDelete.value) {
        // Remembered inside the if block, so this state is dropped when the dialog closes and the
        // checkbox starts checked each time the dialog opens.
        val onServer = remember { mutableStateOf(true) }
        // Confirming passes the checkbox value to delete and closes the dialog; leaving the screen
        // happens later, through the deleted effect above, not here.
        AlertDialog(
            onDismissRequest = { confirmDelete.value = false },
            confirmButton = {
                TextButton(onClick = { model.delete(onServer.value); confirmDelete.value = false }) { Text("Delete") }
            },
            dismissButton = { TextButton(onClick = { confirmDelete.value = false }) { Text("Cancel") } },
            title = { Text("Delete this email?") },
            text = {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = onServer.value, onCheckedChange = { onServer.value = it })
                    Text("Also delete from the mail server")
                }
            },
        )
    }
}

@Composable
private fun EmailContent(email: EmailDetailDto, state: EmailDetailState, model: EmailDetailViewModel) {
    // The same blank test on html picks both the scroll modifier and the body view below, so a
    // scrolling column never contains the weighted WebView.
    val html = email.bodyHtml
    // HTML mail scrolls inside its WebView; plain text sits in a scrolling column.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .then(if (html.isNullOrBlank()) Modifier.verticalScroll(rememberScrollState()) else Modifier)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(email.subject ?: "(no subject)", style = MaterialTheme.typography.titleLarge)

        CategoryPicker(email, state.categories, model)

        InfoText(state.info)
        ErrorText(state.error)

        // A name and an address give "name <address>", only an address gives "<address>", and
        // neither gives an empty string, because listOfNotNull drops missing parts before joining.
        LabeledRow("From", listOfNotNull(email.fromName, email.fromAddress?.let { "<$it>" }).joinToString(" "))
        email.toAddresses?.let { LabeledRow("To", it) }
        email.ccAddresses?.let { LabeledRow("Cc", it) }
        LabeledRow("Date", formatLongTime(email.receivedAt))
        email.accountEmail?.let { LabeledRow("Box", it) }

        HorizontalDivider()

        // Render from the already-fetched HTML. JavaScript stays off.
        if (!html.isNullOrBlank()) {
            // weight(1f) gives the WebView the height left under the header rows; this only works
            // because the column is not vertically scrollable in the HTML case. The update block
            // runs again on recomposition and reloads the page from the html string with a null
            // base URL.
            AndroidView(
                modifier = Modifier.fillMaxWidth().weight(1f),
                factory = { ctx ->
                    WebView(ctx).apply {
                        settings.javaScriptEnabled = false
                        settings.loadWithOverviewMode = true
                        settings.useWideViewPort = true
                        settings.builtInZoomControls = true
                        settings.displayZoomControls = false
                    }
                },
                update = { it.loadDataWithBaseURL(null, html, "text/html", "utf-8", null) },
            )
        } else {
            SelectionContainer {
                // A null plain-text body shows as empty text rather than an error.
                Text(email.bodyText ?: "", style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}

@Composable
private fun CategoryPicker(email: EmailDetailDto, categories: List<CategoryDto>, model: EmailDetailViewModel) {
    val expanded = remember { mutableStateOf(false) }
    // Defaults to on and lives only while the picker is composed, so leaving and reopening the
    // screen resets it; its value is read when a menu item is clicked.
    val autoLearn = remember { mutableStateOf(true) }

    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The Box wraps chip and menu together so the dropdown opens anchored to the chip.
        Box {
            AssistChip(
                onClick = { expanded.value = true },
                label = { Text(email.categoryName ?: "Uncategorized") },
                leadingIcon = { ColorDot(email.categoryColor, size = 10) },
                trailingIcon = { Icon(Icons.Default.ArrowDropDown, null) },
            )
            DropdownMenu(expanded = expanded.value, onDismissRequest = { expanded.value = false }) {
                // Choosing Uncategorized sends a null category id; every other entry sends that
                // category's id, and each choice closes the menu.
                DropdownMenuItem(
                    text = { Text("Uncategorized") },
                    leadingIcon = { ColorDot(null, size = 10) },
                    onClick = { model.setCategory(null, autoLearn.value); expanded.value = false },
                )
                categories.forEach { category ->
                    DropdownMenuItem(
                        text = { Text(category.name) },
                        leadingIcon = { ColorDot(category.color, size = 10) },
                        onClick = { model.setCategory(category.id, autoLearn.value); expanded.value = false },
                    )
                }
            }
        }
        // Toggling this chip only flips local state; nothing is sent until a category is chosen.
        FilterChip(
            selected = autoLearn.value,
            onClick = { autoLearn.value = !autoLearn.value },
            label = { Text("Auto-Add Filter") },
        )
    }
}
