/*
 * Keeps the categories screen's state in a StateFlow and loads it from the mail API when the view
 * model is created. Each change goes through act, which calls the API, puts a message or an error
 * into the state, and then reloads the list. The screen reads message and error and calls
 * consumeMessage once it has shown them.
 */
package com.prirevo.app.ui.categories

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.prirevo.app.MailApp
import com.prirevo.app.data.CategoryRequest
import com.prirevo.app.data.CategoryUpdate
import com.prirevo.app.data.MailApi
import com.prirevo.app.data.MessageResponse
import com.prirevo.app.data.RuleRequest
import com.prirevo.app.data.userMessage
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class CategoriesViewModel(application: Application) : AndroidViewModel(application) {

    private val app = application as MailApp
    private val _state = MutableStateFlow(CategoriesUiState())
    val state: StateFlow<CategoriesUiState> = _state

    init {
        load()
    }

    /**
     * Sets loading before the API call. On failure the earlier categories stay and only error is
     * set.
     */
    fun load() = viewModelScope.launch {
        _state.update { it.copy(loading = true) }
        try {
            _state.update { it.copy(loading = false, categories = app.apiProvider.api().categories()) }
        } catch (e: Exception) {
            _state.update { it.copy(loading = false, error = e.userMessage()) }
        }
    }

    fun consumeMessage() = _state.update { it.copy(error = null, message = null) }

    /**
     * The message is the given success text if there is one, else the message of a returned
     * MessageResponse, else null. A failed call sets error and skips the reload.
     */
    private fun act(success: String? = null, block: suspend (MailApi) -> Any?) = viewModelScope.launch {
        try {
            val result = block(app.apiProvider.api())
            val msg = success ?: (result as? MessageResponse)?.message
            _state.update { it.copy(message = msg) }
            load()
        } catch (e: Exception) {
            _state.update { it.copy(error = e.userMessage()) }
        }
    }

    fun create(name: String, color: String, notify: Boolean) =
        act("Category \"$name\" created") { it.createCategory(CategoryRequest(name.trim(), color, notify)) }

    fun update(id: Int, name: String? = null, color: String? = null, notify: Boolean? = null) =
        act {
            it.updateCategory(id, CategoryUpdate(name?.trim(), color, notify))
            // Returning null means no message is set after a successful update.
            null
        }

    /**
     * With no success text, the message comes only from a returned MessageResponse.
     */
    fun delete(id: Int) = act { it.deleteCategory(id) }

    fun addRule(categoryId: Int, field: String, matchType: String, pattern: String, priority: Int) =
        act("Rule added - tap \"Re-apply rules\" to update existing mails") {
            it.addRule(categoryId, RuleRequest(field, matchType, pattern.trim(), priority))
        }

    fun deleteRule(ruleId: Int) = act { it.deleteRule(ruleId) }

    fun reapply(includeManual: Boolean) =
        act { it.reapplyRules(includeManual) }
}
