/*
 * Drives the sign-in, sign-up, verification-resend and password-reset screens by checking input,
 * calling the server API and publishing the outcome as one UI state flow. Each action goes through
 * perform, which sets loading, runs the work in the view model scope and turns any thrown
 * exception into an error state. Validation failures are thrown as IllegalStateException so they
 * take that same error path. On success an action replaces the state with a fresh one, often
 * carrying the server's message, then runs the caller's callback.
 */
package com.prirevo.app.ui.auth

import android.app.Application
import android.util.Patterns
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.prirevo.app.MailApp
import com.prirevo.app.data.EmailRequest
import com.prirevo.app.data.LoginRequest
import com.prirevo.app.data.RegisterRequest
import com.prirevo.app.data.ResetPasswordRequest
import com.prirevo.app.data.Session
import com.prirevo.app.data.SessionStore
import com.prirevo.app.data.userMessage
import com.prirevo.app.notify.PollWorker
import com.prirevo.app.notify.PushRegistrar
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import retrofit2.HttpException

class AuthViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Cast to MailApp, which supplies the session store and API provider used throughout.
     */
    private val app = getApplication<MailApp>()

    private val _state = MutableStateFlow(AuthUiState())
    val state: StateFlow<AuthUiState> = _state
    val session: Flow<Session> = app.sessionStore.session

    fun clearMessages() { _state.value = AuthUiState() }

    /**
     * Loading is set before launching so the UI reacts at once; perform only resets state on
     * failure, so every success path must set its own state.
     */
    private fun perform(block: suspend () -> Unit) {
        _state.value = AuthUiState(loading = true)
        viewModelScope.launch {
            try {
                block()
            } catch (e: Exception) {
                // A 403 response sets the unverified flag.
                val unverified = e is HttpException && e.code() == 403
                _state.value = AuthUiState(loading = false, error = e.userMessage(), needsVerification = unverified)
            }
        }
    }

    fun resetServerUrl() {
        viewModelScope.launch { app.sessionStore.resetServerUrl() }
    }

    fun setServerUrl(url: String) {
        // A blank URL is ignored without touching state.
        if (url.isBlank()) return
        viewModelScope.launch { app.sessionStore.setServerUrl(url) }
    }

    fun login(email: String, password: String, serverUrl: String) = perform {
        if (email.isBlank() || password.isBlank()) throw IllegalStateException("Enter your e-mail and password")
        if (serverUrl.isBlank()) throw IllegalStateException("Enter the server URL under Server settings")
        app.sessionStore.setServerUrl(serverUrl)
        // The URL is stored as typed, while the API client is built for its normalized form.
        val api = app.apiProvider.forUrl(SessionStore.normalizeUrl(serverUrl))
        val res = api.login(LoginRequest(email.trim(), password))
        // If push registration below throws, perform shows an error even though the token is
        // already saved.
        app.sessionStore.saveLogin(res.accessToken, res.user)
        // Mark the mail already in the inbox as seen; a failure here is ignored.
        runCatching { PollWorker.markAllSeen(app) }
        // Register this device for push notifications.
        PushRegistrar.register(app)
        // Clears loading and any earlier message.
        _state.value = AuthUiState()
    }

    fun register(name: String, email: String, password: String, confirm: String, onDone: () -> Unit) = perform {
        if (name.isBlank()) throw IllegalStateException("Enter your name")
        if (!Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches())
            throw IllegalStateException("Enter a valid e-mail")
        // Checks run in order, so only the first failure is reported: a 7-character password that
        // also mismatches reports the length rule.
        if (password.length < 8) throw IllegalStateException("Password must be at least 8 characters")
        if (password != confirm) throw IllegalStateException("Passwords do not match")
        // Uses the provider's current client rather than one built from a passed URL as login
        // does.
        val res = app.apiProvider.api().register(RegisterRequest(name.trim(), email.trim(), password))
        _state.value = AuthUiState(info = res.message)
        onDone()
    }

    fun resendVerification(email: String) = perform {
        // No client-side check here; a blank address is sent as is.
        val res = app.apiProvider.api().resendVerification(EmailRequest(email.trim()))
        _state.value = AuthUiState(info = res.message)
    }

    fun forgotPassword(email: String, onSent: () -> Unit) = perform {
        if (email.isBlank()) throw IllegalStateException("Enter your e-mail")
        val res = app.apiProvider.api().forgotPassword(EmailRequest(email.trim()))
        _state.value = AuthUiState(info = res.message)
        onSent()
    }

    fun resetPassword(email: String, code: String, password: String, confirm: String, onDone: () -> Unit) = perform {
        // Length is checked before trimming, so " 12345" passes and is sent as "12345".
        if (code.length != 6) throw IllegalStateException("Enter the 6-digit code from the e-mail")
        if (password.length < 8) throw IllegalStateException("Password must be at least 8 characters")
        if (password != confirm) throw IllegalStateException("Passwords do not match")
        val res = app.apiProvider.api().resetPassword(ResetPasswordRequest(email.trim(), code.trim(), password))
        _state.value = AuthUiState(info = res.message)
        onDone()
    }
}
