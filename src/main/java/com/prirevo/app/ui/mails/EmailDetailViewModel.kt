package com.prirevo.app.ui.mails

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.prirevo.app.MailApp
import com.prirevo.app.data.DeleteEmailsRequest
import com.prirevo.app.data.EmailUpdate
import com.prirevo.app.data.userMessage
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class EmailDetailViewModel(application: Application) : AndroidViewModel(application) {
    private val app = application as MailApp
    private val _state = MutableStateFlow(EmailDetailState())
    val state: StateFlow<EmailDetailState> = _state

    private var emailId: Long = 0

    fun load(id: Long): Job = viewModelScope.launch {
        emailId = id
        _state.update { it.copy(loading = true, error = null) }
        try {
            val api = app.apiProvider.api()
            val email = api.email(id)
            val categories = api.categories()
            _state.update { it.copy(email = email, categories = categories, loading = false) }
        } catch (e: Exception) {
            _state.update { it.copy(loading = false, error = e.userMessage()) }
        }
    }

    fun toggleRead(): Job = viewModelScope.launch {
        val current = _state.value.email ?: return@launch
        try {
            val d = app.apiProvider.api().updateEmail(current.id, EmailUpdate(isRead = !current.isRead))
            _state.update { it.copy(email = d, error = null) }
        } catch (e: Exception) {
            _state.update { it.copy(error = e.userMessage()) }
        }
    }

    /** A null categoryId clears the category; a rule is only created for a real category. */
    fun setCategory(categoryId: Int?, createRule: Boolean): Job = viewModelScope.launch {
        val rule = createRule && categoryId != null
        try {
            val d = app.apiProvider.api()
                .updateEmail(emailId, EmailUpdate(categoryId = categoryId, createRule = rule))
            val name = d.categoryName ?: _state.value.categories.firstOrNull { it.id == categoryId }?.name
            val info = when {
                categoryId == null -> "Category cleared"
                rule -> "Filter added: mails from ${d.fromAddress} go to $name"
                else -> "Moved to $name"
            }
            _state.update { it.copy(email = d, info = info, error = null) }
        } catch (e: Exception) {
            _state.update { it.copy(info = null, error = e.userMessage()) }
        }
    }

    fun delete(onServer: Boolean): Job = viewModelScope.launch {
        try {
            app.apiProvider.api().deleteEmails(DeleteEmailsRequest(listOf(emailId), onServer))
            _state.update { it.copy(deleted = true) }
        } catch (e: Exception) {
            _state.update { it.copy(error = e.userMessage()) }
        }
    }
}
