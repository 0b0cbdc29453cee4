/*
 * Drives the mailbox accounts screen by calling the API and publishing one AccountsUiState through
 * a StateFlow, with every request launched in viewModelScope. Load, test, add and update first set
 * their own busy flag (loading, testing or saving) and clear it again on both success and failure.
 * Each outcome is written either as a message or as an error text built by userMessage(). Add,
 * update and delete call load() again after success, and sync does the same after a delay. The UI
 * calls consumeMessage after showing a text, so the same text is not shown again.
 */
package com.prirevo.app.ui.accounts

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.prirevo.app.MailApp
import com.prirevo.app.data.AccountDto
import com.prirevo.app.data.AccountRequest
import com.prirevo.app.data.AccountUpdate
import com.prirevo.app.data.userMessage
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AccountsViewModel(application: Application) : AndroidViewModel(application) {
  private val app = application as MailApp
  private val _state = MutableStateFlow(AccountsUiState())
  val state: StateFlow<AccountsUiState> = _state
  init { load() }
  /**
   * A failed load keeps the previous accounts and providers, and an older error is not cleared
   * when a load starts.
   */
  fun load() = viewModelScope.launch {
    _state.update { it.copy(loading = true) }
    // Providers are fetched only while none are cached yet
    try { val api = app.apiProvider.api(); val providers = _state.value.providers.ifEmpty { api.providers() }; _state.update { it.copy(loading = false, providers = providers, accounts = api.accounts()) } }
    catch (e: Exception) { _state.update { it.copy(loading = false, error = e.userMessage()) } }
  }
  /**
   * Clears message and error together, so a single call dismisses whichever one was shown.
   */
  fun consumeMessage() = _state.update { it.copy(message = null, error = null) }
  fun test(request: AccountRequest) = viewModelScope.launch {
    _state.update { it.copy(testing = true, error = null, message = null) }
    try { val r = app.apiProvider.api().testAccount(request); _state.update { it.copy(testing = false, message = r.message) } }
    catch (e: Exception) { _state.update { it.copy(testing = false, error = e.userMessage()) } }
  }
  fun add(request: AccountRequest, onDone: () -> Unit) = viewModelScope.launch {
    _state.update { it.copy(saving = true, error = null, message = null) }
    // onDone runs only on success and before the reload, because load() starts a separate
    // coroutine and returns at once.
    try { app.apiProvider.api().addAccount(request); _state.update { it.copy(saving = false, message = "Mailbox added. Importing mails in the background…") }; onDone(); load() }
    catch (e: Exception) { _state.update { it.copy(saving = false, error = e.userMessage()) } }
  }
  fun update(id: Int, update: AccountUpdate, onDone: () -> Unit) = viewModelScope.launch {
    _state.update { it.copy(saving = true, error = null, message = null) }
    try { app.apiProvider.api().updateAccount(id, update); _state.update { it.copy(saving = false, message = "Mailbox updated") }; onDone(); load() }
    catch (e: Exception) { _state.update { it.copy(saving = false, error = e.userMessage()) } }
  }
  fun delete(id: Int) = viewModelScope.launch {
    // Unlike add and update, this sets no busy flag, and the message text comes from the server
    // response.
    try { val r = app.apiProvider.api().deleteAccount(id); _state.update { it.copy(message = r.message) }; load() }
    catch (e: Exception) { _state.update { it.copy(error = e.userMessage()) } }
  }
  /**
   * The reload runs 5000 ms after a successful sync request. If the view model is cleared during
   * the delay, the scope is cancelled and no reload happens.
   */
  fun sync(id: Int) = viewModelScope.launch { try { app.apiProvider.api().syncAccount(id); _state.update { it.copy(message = "Sync started") }; delay(5000); load() } catch (e: Exception) { _state.update { it.copy(error = e.userMessage()) } } }
  /**
   * Reuses update with an empty callback, so toggling also sets saving and ends with the "Mailbox
   * updated" message.
   */
  fun setActive(account: AccountDto, active: Boolean) = update(account.id, AccountUpdate(isActive = active)) { }
}

const val MAX_ACCOUNTS = 5

