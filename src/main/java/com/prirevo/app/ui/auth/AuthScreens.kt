package com.prirevo.app.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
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
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.prirevo.app.ui.ErrorText
import com.prirevo.app.ui.InfoText

/** Messages are not cleared here, so info set by register or reset still shows after returning. */
@Composable
fun LoginScreen(vm: AuthViewModel, onRegister: () -> Unit, onForgot: () -> Unit) {
    val state by vm.state.collectAsState()
    val session by vm.session.collectAsState(initial = null)
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var showServer by rememberSaveable { mutableStateOf(false) }
    // Null while untouched, so the field follows the stored URL.
    var urlEdit by rememberSaveable { mutableStateOf<String?>(null) }
    val serverUrl = urlEdit ?: session?.serverUrl.orEmpty()

    AuthScaffold("Mail Manager", onBack = null) {
        InputField("E-mail", email, { email = it }, KeyboardType.Email)
        PasswordField("Password", password) { password = it }
        TextButton(onClick = { showServer = !showServer }) { Text("Server settings") }
        if (showServer) {
            InputField("Server URL", serverUrl, { urlEdit = it }, KeyboardType.Uri)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = {
                    vm.setServerUrl(serverUrl)
                    if (serverUrl.isBlank()) urlEdit = null
                }) { Text("Save") }
                OutlinedButton(onClick = { vm.resetServerUrl(); urlEdit = null }) { Text("Reset to default") }
            }
        }
        SubmitButton("Sign in", state.loading) { vm.login(email, password, serverUrl) }
        Messages(state)
        if (state.needsVerification) {
            TextButton(onClick = { vm.resendVerification(email) }) { Text("Resend verification e-mail") }
        }
        TextButton(onClick = onRegister) { Text("Create account") }
        TextButton(onClick = onForgot) { Text("Forgot password?") }
    }
}

@Composable
fun RegisterScreen(vm: AuthViewModel, onBack: () -> Unit) {
    val state by vm.state.collectAsState()
    var name by rememberSaveable { mutableStateOf("") }
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var confirm by rememberSaveable { mutableStateOf("") }
    LaunchedEffect(Unit) { vm.clearMessages() }

    AuthScaffold("Create account", onBack) {
        InputField("Name", name, { name = it })
        InputField("E-mail", email, { email = it }, KeyboardType.Email)
        PasswordField("Password", password) { password = it }
        PasswordField("Confirm password", confirm) { confirm = it }
        SubmitButton("Register", state.loading) { vm.register(name, email, password, confirm, onDone = onBack) }
        Messages(state)
    }
}

@Composable
fun ForgotPasswordScreen(vm: AuthViewModel, onBack: () -> Unit, onSent: (String) -> Unit) {
    val state by vm.state.collectAsState()
    var email by rememberSaveable { mutableStateOf("") }
    LaunchedEffect(Unit) { vm.clearMessages() }

    AuthScaffold("Forgot password", onBack) {
        InputField("E-mail", email, { email = it }, KeyboardType.Email)
        SubmitButton("Send code", state.loading) { vm.forgotPassword(email) { onSent(email) } }
        Messages(state)
    }
}

@Composable
fun ResetPasswordScreen(vm: AuthViewModel, email: String, onBack: () -> Unit, onDone: () -> Unit) {
    val state by vm.state.collectAsState()
    var code by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var confirm by rememberSaveable { mutableStateOf("") }
    LaunchedEffect(Unit) { vm.clearMessages() }

    AuthScaffold("Reset password", onBack) {
        Text(email)
        InputField("Code", code, { code = it.filter(Char::isDigit).take(6) }, KeyboardType.Number)
        PasswordField("New password", password) { password = it }
        PasswordField("Confirm password", confirm) { confirm = it }
        SubmitButton("Reset password", state.loading) { vm.resetPassword(email, code, password, confirm, onDone) }
        Messages(state)
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AuthScaffold(title: String, onBack: (() -> Unit)?, content: @Composable ColumnScope.() -> Unit) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(title) },
                navigationIcon = {
                    if (onBack != null) IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
                },
            )
        },
    ) { padding ->
        Column(
            Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            content = content,
        )
    }
}

@Composable
private fun InputField(label: String, value: String, onChange: (String) -> Unit, type: KeyboardType = KeyboardType.Text) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = type),
        modifier = Modifier.fillMaxWidth(),
    )
}

@Composable
private fun PasswordField(label: String, value: String, onChange: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(label) },
        singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        modifier = Modifier.fillMaxWidth(),
    )
}

/** Disabled while a request runs, so it cannot be sent twice. */
@Composable
private fun SubmitButton(text: String, loading: Boolean, onClick: () -> Unit) {
    Button(onClick = onClick, enabled = !loading, modifier = Modifier.fillMaxWidth()) { Text(text) }
}

@Composable
private fun Messages(state: AuthUiState) {
    if (state.loading) CircularProgressIndicator()
    ErrorText(state.error)
    InfoText(state.info)
}
