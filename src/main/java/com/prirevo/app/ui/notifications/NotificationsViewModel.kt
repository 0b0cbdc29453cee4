/*
 * Holds the notifications screen state in a StateFlow and updates it from API calls. Each call
 * runs in viewModelScope and returns its Job. Loading starts when the view model is built, and
 * load replaces the list and recounts unread items. markRead and clearAll change local state only
 * after the server call returns without throwing. Failures become a user message in the error
 * field, except for the badge refresh, which ignores them.
 */
package com.prirevo.app.ui.notifications

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.prirevo.app.MailApp
import com.prirevo.app.data.MarkNotificationsRequest
import com.prirevo.app.data.userMessage
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class NotificationsViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * The cast requires the application class to be MailApp, which supplies the API provider and
     * the session store.
     */
    private val app = application as MailApp

    private val _state = MutableStateFlow(NotificationsUiState())
    val state: StateFlow<NotificationsUiState> = _state

    init { load() }

    fun load(): Job = viewModelScope.launch {
        _state.update { it.copy(loading = true, error = null) }
        try {
            val api = app.apiProvider.api()
            val items = api.notifications(limit = 200)
            // Unread is counted from the loaded items, so three items with one already read give
            // 2.
            _state.update { it.copy(items = items, unread = items.count { n -> !n.isRead }, loading = false) }
            // Remember the newest notification id that was loaded.
            items.maxOfOrNull { it.id }?.let { app.sessionStore.updateLastNotificationId(it) }
        } catch (e: Exception) {
            _state.update { it.copy(loading = false, error = e.userMessage()) }
        }
    }

    fun markRead(ids: List<Long>?): Job = viewModelScope.launch {
        try {
            val api = app.apiProvider.api()
            api.markNotificationsRead(MarkNotificationsRequest(ids = ids))
            _state.update { s ->
                val items = s.items.map { if (ids == null || it.id in ids) it.copy(isRead = true) else it }
                s.copy(items = items, unread = items.count { n -> !n.isRead })
            }
        } catch (e: Exception) {
            _state.update { it.copy(error = e.userMessage()) }
        }
    }

    fun clearAll(): Job = viewModelScope.launch {
        try {
            val api = app.apiProvider.api()
            api.clearNotifications()
            _state.update { it.copy(items = emptyList(), unread = 0) }
        } catch (e: Exception) {
            _state.update { it.copy(error = e.userMessage()) }
        }
    }

    /** Refresh only the unread badge. */
    fun refreshUnreadCount(): Job = viewModelScope.launch {
        // Any failure is dropped here, so the badge keeps its last value and the error field is
        // left alone.
        runCatching {
            val api = app.apiProvider.api()
            api.unreadNotificationCount()
        }.onSuccess { count ->
            _state.update { it.copy(unread = count.unread) }
        }
    }
}
