package com.prirevo.app.ui.accounts

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.prirevo.app.data.AccountRequest
import com.prirevo.app.data.AccountUpdate
import com.prirevo.app.ui.ErrorText
import com.prirevo.app.ui.InfoText
import java.time.LocalDate

@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun AccountEditScreen(vm: AccountsViewModel, accountId: Int?, onBack: () -> Unit) {
    val state by vm.state.collectAsState()
    val acc = state.accounts.find { it.id == accountId }
    LaunchedEffect(Unit) { vm.consumeMessage() }

    // Keyed on the found account's id, so the fields fill in once the account list arrives.
    val key = acc?.id
    var email by rememberSaveable(key) { mutableStateOf(acc?.emailAddress ?: "") }
    var displayName by rememberSaveable(key) { mutableStateOf(acc?.displayName ?: "") }
    var host by rememberSaveable(key) { mutableStateOf(acc?.imapHost ?: "") }
    var port by rememberSaveable(key) { mutableStateOf(acc?.imapPort?.toString() ?: "993") }
    var ssl by rememberSaveable(key) { mutableStateOf(acc?.useSsl ?: true) }
    var user by rememberSaveable(key) { mutableStateOf(acc?.username ?: "") }
    var authType by rememberSaveable(key) { mutableStateOf(acc?.authType ?: "password") }
    var folder by rememberSaveable(key) { mutableStateOf(acc?.folder ?: "INBOX") }
    var syncFrom by rememberSaveable(key) { mutableStateOf(acc?.syncFromDate ?: LocalDate.now().minusDays(30).toString()) }
    var secret by rememberSaveable(key) { mutableStateOf("") }
    var providerKey by rememberSaveable { mutableStateOf<String?>(null) }

    fun request() = AccountRequest(
        email.trim(), displayName.trim().ifBlank { null }, host.trim(), port.toIntOrNull() ?: 0, ssl,
        user.trim().ifBlank { null }, authType.trim().ifBlank { "password" }, folder.trim().ifBlank { "INBOX" },
        syncFrom.trim(), secret,
    )
    val valid = email.isNotBlank() && host.isNotBlank() && port.toIntOrNull() != null
    val busy = state.testing || state.saving

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(if (accountId == null) "Add account" else "Edit account") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") } },
            )
        },
    ) { padding ->
        Column(
            Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            if (accountId == null && state.providers.isNotEmpty()) {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    state.providers.forEach { p ->
                        FilterChip(
                            selected = providerKey == p.key,
                            onClick = { providerKey = p.key; host = p.imapHost; port = p.imapPort.toString(); ssl = p.useSsl },
                            label = { Text(p.name) },
                        )
                    }
                }
                state.providers.find { it.key == providerKey }?.let {
                    Text(it.help, style = MaterialTheme.typography.bodySmall)
                }
            }
            // AccountUpdate has no address, so it is fixed once the account exists.
            Field("E-mail address", email, { email = it }, enabled = accountId == null)
            Field("Display name", displayName, { displayName = it })
            Field("IMAP host", host, { host = it })
            Field("Port", port, { v -> port = v.filter { it.isDigit() } }, type = KeyboardType.Number)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Use SSL", Modifier.weight(1f))
                Switch(checked = ssl, onCheckedChange = { ssl = it })
            }
            Field("User name", user, { user = it }, hint = "Blank uses the e-mail address")
            Field("Auth type", authType, { authType = it })
            Field("Folder", folder, { folder = it })
            Field("Sync from", syncFrom, { syncFrom = it }, hint = "YYYY-MM-DD")
            OutlinedTextField(
                value = secret, onValueChange = { secret = it }, label = { Text("Password / app password") },
                supportingText = if (accountId != null) ({ Text("Leave blank to keep the stored one") }) else null,
                singleLine = true, visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                modifier = Modifier.fillMaxWidth(),
            )
            if (busy) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            InfoText(state.message)
            ErrorText(state.error)
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                OutlinedButton(onClick = { vm.test(request()) }, enabled = valid && !busy) { Text("Test connection") }
                Button(
                    onClick = {
                        val r = request()
                        if (acc == null) vm.add(r, onDone = onBack)
                        else vm.update(acc.id, AccountUpdate(
                            displayName = displayName.trim().changed(acc.displayName.orEmpty()),
                            imapHost = r.imapHost.changed(acc.imapHost), imapPort = r.imapPort.changed(acc.imapPort),
                            useSsl = r.useSsl.changed(acc.useSsl), username = (r.username ?: acc.emailAddress).changed(acc.username),
                            authType = r.authType.changed(acc.authType), secret = secret.ifBlank { null },
                            folder = r.folder.changed(acc.folder), syncFromDate = r.syncFromDate.changed(acc.syncFromDate),
                        ), onDone = onBack)
                    },
                    enabled = valid && !busy && (if (accountId == null) secret.isNotBlank() else acc != null),
                ) { Text("Save") }
            }
        }
    }
}

@Composable
private fun Field(
    label: String, value: String, onChange: (String) -> Unit,
    enabled: Boolean = true, type: KeyboardType = KeyboardType.Text, hint: String? = null,
) {
    OutlinedTextField(
        value = value, onValueChange = onChange, label = { Text(label) }, enabled = enabled, singleLine = true,
        supportingText = if (hint != null) ({ Text(hint) }) else null,
        keyboardOptions = KeyboardOptions(keyboardType = type), modifier = Modifier.fillMaxWidth(),
    )
}

/** Null (no change) when equal to the stored value. */
private fun <T> T.changed(stored: T): T? = takeIf { it != stored }
