package com.prirevo.app.ui.categories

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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import com.prirevo.app.data.RuleDto
import com.prirevo.app.ui.Centered
import com.prirevo.app.ui.ColorDot
import com.prirevo.app.ui.SnackbarMessages

private val RULE_FIELDS = listOf("from", "to", "subject", "body")
private val MATCH_TYPES = listOf("contains", "equals", "starts_with", "ends_with", "regex")

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CategoryRulesScreen(vm: CategoriesViewModel, categoryId: Int, onBack: () -> Unit) {
    val state by vm.state.collectAsState()
    val snackbar = remember { SnackbarHostState() }
    var showEdit by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }
    var showAddRule by remember { mutableStateOf(false) }
    val cat = state.categories.find { it.id == categoryId }

    SnackbarMessages(snackbar, state.message, state.error) { vm.consumeMessage() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    if (cat != null) Row(verticalAlignment = Alignment.CenterVertically) {
                        ColorDot(cat.color, size = 14)
                        Spacer(Modifier.width(8.dp))
                        Text(cat.name)
                    }
                },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") } },
                actions = {
                    if (cat != null) {
                        IconButton(onClick = { showEdit = true }) { Icon(Icons.Default.Edit, "Edit category") }
                        IconButton(onClick = { confirmDelete = true }) { Icon(Icons.Default.Delete, "Delete category") }
                    }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
        floatingActionButton = {
            if (cat != null) {
                FloatingActionButton(onClick = { showAddRule = true }) { Icon(Icons.Default.Add, "Add rule") }
            }
        },
    ) { padding ->
        Box(Modifier.padding(padding).fillMaxSize()) {
            when {
                cat == null && state.loading -> Centered { CircularProgressIndicator() }
                cat == null -> Centered { Text("Category not found") }
                else -> LazyColumn(
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    item { SectionHeader("Rules") }
                    items(cat.rules.orEmpty(), key = { it.id }) { rule ->
                        RuleCard(rule, onDelete = { vm.deleteRule(rule.id) })
                    }
                }
            }
        }
    }

    if (showEdit && cat != null) {
        CategoryDialog(
            title = "Edit category",
            initialName = cat.name,
            initialColor = cat.color,
            initialNotify = cat.notify,
            onDismiss = { showEdit = false },
            onSave = { name, color, notify ->
                vm.update(cat.id, name, color, notify)
                showEdit = false
            },
        )
    }

    if (confirmDelete && cat != null) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text("Delete category?") },
            text = { Text("\"${cat.name}\" will be deleted.") },
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete = false
                    vm.delete(cat.id)
                    onBack()
                }) { Text("Delete") }
            },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("Cancel") } },
        )
    }

    if (showAddRule) {
        AddRuleDialog(
            onDismiss = { showAddRule = false },
            onSave = { field, matchType, pattern, priority ->
                vm.addRule(categoryId, field, matchType, pattern, priority)
                showAddRule = false
            },
        )
    }
}

@Composable
private fun RuleCard(rule: RuleDto, onDelete: () -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Row(Modifier.padding(start = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(
                "${rule.field} ${rule.matchType} ${rule.pattern} · priority ${rule.priority}",
                modifier = Modifier.weight(1f),
            )
            IconButton(onClick = onDelete) { Icon(Icons.Default.Delete, "Delete rule") }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
private fun AddRuleDialog(
    onDismiss: () -> Unit,
    onSave: (field: String, matchType: String, pattern: String, priority: Int) -> Unit,
) {
    var field by remember { mutableStateOf(RULE_FIELDS[0]) }
    var matchType by remember { mutableStateOf(MATCH_TYPES[0]) }
    var pattern by remember { mutableStateOf("") }
    var priority by remember { mutableStateOf("0") }
    AlertDialog(
        onDismissRequest = onDismiss,
        // Its chips wrap, so it is sized as CategoryDialog is.
        properties = DialogProperties(usePlatformDefaultWidth = false),
        confirmButton = {
            TextButton(
                onClick = { onSave(field, matchType, pattern, priority.toIntOrNull() ?: 0) },
                enabled = pattern.isNotBlank(),
            ) { Text("Save") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text("Add rule") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Field")
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    RULE_FIELDS.forEach { f ->
                        FilterChip(selected = field == f, onClick = { field = f }, label = { Text(f) })
                    }
                }
                Text("Match type")
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    MATCH_TYPES.forEach { m ->
                        FilterChip(selected = matchType == m, onClick = { matchType = m }, label = { Text(m) })
                    }
                }
                OutlinedTextField(
                    value = pattern, onValueChange = { pattern = it },
                    label = { Text("Pattern") }, singleLine = true,
                )
                // Digits only, so the text always parses unless it is empty, which saves as 0.
                OutlinedTextField(
                    value = priority, onValueChange = { priority = it.filter(Char::isDigit).take(6) },
                    label = { Text("Priority") }, singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                )
            }
        },
    )
}
