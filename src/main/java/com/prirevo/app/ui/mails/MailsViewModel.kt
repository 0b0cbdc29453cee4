/*
 * Holds the mail list screen's state in one StateFlow and updates it from user actions. Filter,
 * account and unread changes reload page one at once, a search query does so after a pause, and
 * loadMore appends the next page. All list fetches go through loadPage, which cancels any running
 * load before starting another. Sync and delete call the API, then refresh categories and accounts
 * and reload the list; mark-read patches the loaded items and refreshes only the metadata.
 */
package com.prirevo.app.ui.mails

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.prirevo.app.MailApp
import com.prirevo.app.data.BulkReadRequest
import com.prirevo.app.data.DeleteEmailsRequest
import com.prirevo.app.data.userMessage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MailsViewModel(application: Application) : AndroidViewModel(application) {
    private val app = application as MailApp
    private val _state = MutableStateFlow(MailsUiState())
    val state: StateFlow<MailsUiState> = _state

    private var searchJob: Job? = null
    private var loadJob: Job? = null

    init {
        refreshMeta()
        reload()
    }

    fun refreshMeta(): Job = viewModelScope.launch {
        try {
            val api = app.apiProvider.api()
            _state.update { it.copy(categories = api.categories(), accounts = api.accounts()) }
        } catch (e: Exception) {
            _state.update { it.copy(error = e.userMessage()) }
        }
    }

    fun setFilter(filter: MailFilter) {
        // The selection is cleared because the selected ids may not be in the newly filtered list.
        _state.update { it.copy(filter = filter, selected = emptySet()) }
        reload()
    }

    fun setAccount(accountId: Int?) {
        _state.update { it.copy(accountId = accountId, selected = emptySet()) }
        reload()
    }

    fun setUnreadOnly(value: Boolean) {
        _state.update { it.copy(unreadOnly = value) }
        reload()
    }

    fun setQuery(q: String) {
        _state.update { it.copy(query = q) }
        searchJob?.cancel()
        // Debounce typing before reloading the list.
        searchJob = viewModelScope.launch {
            // Each keystroke cancels the pending job, so typing "abc" quickly leads to one reload
            // with "abc" after 400 ms of quiet.
            delay(400)
            reload()
        }
    }

    fun reload() {
        loadPage(1)
    }

    fun loadMore() {
        val s = _state.value
        // The loading guard stops repeated scroll callbacks from requesting the same page twice.
        if (!s.loading && s.canLoadMore) loadPage(s.page + 1)
    }

    private fun loadPage(page: Int) {
        loadJob?.cancel()
        // Loading is set before the coroutine starts, so the UI shows progress at once and any old
        // error is dropped.
        _state.update { it.copy(loading = true, error = null) }
        loadJob = viewModelScope.launch {
            try {
                // State is read inside the coroutine, so it sees the filter values the calling
                // setter has just written.
                val s = _state.value
                val api = app.apiProvider.api()
                val out = api.emails(
                    categoryId = (s.filter as? MailFilter.Category)?.id,
                    uncategorized = if (s.filter == MailFilter.Uncategorized) true else null,
                    accountId = s.accountId,
                    unreadOnly = if (s.unreadOnly) true else null,
                    query = s.query.takeIf { it.isNotBlank() },
                    page = page,
                )
                // Page 1 replaces the list. Later pages append only items whose id is not already
                // loaded: with ids 1, 2, 3 loaded and a page returning 3 and 4, the list becomes
                // 1, 2, 3, 4.
                _state.update {
                    it.copy(
                        items = if (page == 1) out.items else it.items + out.items.filter { m -> it.items.none { x -> x.id == m.id } },
                        total = out.total,
                        page = page,
                        loading = false,
                        syncing = false,
                    )
                }
            } catch (e: CancellationException) {
                // Rethrowing lets a load cancelled by a newer one end without touching the loading
                // flag or posting an error. The newer job owns those fields.
                throw e
            } catch (e: Exception) {
                // Syncing is cleared here too, because syncAndRefresh relies on the following
                // reload to end it.
                _state.update { it.copy(loading = false, syncing = false, error = e.userMessage()) }
            }
        }
    }

    /** Starts a sync for all accounts, then refreshes the metadata and the list. */
    fun syncAndRefresh() {
        _state.update { it.copy(syncing = true) }
        viewModelScope.launch {
            try {
                val api = app.apiProvider.api()
                api.syncAll()
                // Give the server a moment to fetch new mail before reloading.
                delay(4000)
            } catch (e: Exception) {
                _state.update { it.copy(error = e.userMessage()) }
            }
            // These run even if the sync failed, so the list is still refreshed and loadPage
            // clears the syncing flag.
            refreshMeta()
            reload()
        }
    }

    fun toggleSelect(id: Long) {
        _state.update {
            val new = if (id in it.selected) it.selected - id else it.selected + id
            it.copy(selected = new)
        }
    }

    fun selectAllLoaded() {
        _state.update { it.copy(selected = it.items.map { m -> m.id }.toSet()) }
    }

    fun clearSelection() {
        _state.update { it.copy(selected = emptySet()) }
    }

    fun consumeMessage() {
        _state.update { it.copy(error = null, message = null) }
    }

    fun deleteSelected(deleteOnServer: Boolean): Job = viewModelScope.launch {
        val ids = _state.value.selected.toList()
        // With nothing selected the call returns before any flag changes.
        if (ids.isEmpty()) return@launch
        // Loading stays true until the reload clears it on success; on failure the catch below
        // clears it.
        _state.update { it.copy(loading = true) }
        try {
            val api = app.apiProvider.api()
            val res = api.deleteEmails(DeleteEmailsRequest(ids, deleteOnServer))
            // For example, 3 deleted and 2 removed on the server gives "3 mail(s) deleted (2 from
            // the mail server)", followed by any error lines, one per line.
            val msg = buildString {
                append("${res.deleted} mail(s) deleted")
                if (deleteOnServer) append(" (${res.serverDeleted} from the mail server)")
                res.errors?.forEach { append("\n$it") }
            }
            _state.update { it.copy(selected = emptySet(), message = msg) }
            refreshMeta()
            reload()
        } catch (e: Exception) {
            _state.update { it.copy(loading = false, error = e.userMessage()) }
        }
    }

    fun markSelectedRead(read: Boolean): Job = viewModelScope.launch {
        val ids = _state.value.selected.toList()
        try {
            val api = app.apiProvider.api()
            api.markEmailsRead(BulkReadRequest(ids, read))
            // The loaded items are patched in place instead of being reloaded. Only categories and
            // accounts are fetched again.
            _state.update {
                it.copy(
                    items = it.items.map { m -> if (m.id in ids) m.copy(isRead = read) else m },
                    selected = emptySet(),
                )
            }
            refreshMeta()
        } catch (e: Exception) {
            _state.update { it.copy(error = e.userMessage()) }
        }
    }

    fun onReturnFromDetail() {
        refreshMeta()
        reload()
    }
}
