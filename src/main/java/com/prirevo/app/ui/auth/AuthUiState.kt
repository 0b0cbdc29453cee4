/*
 * Auth screen state: a loading flag, error and info texts, and a flag for needed verification.
 */
package com.prirevo.app.ui.auth

data class AuthUiState(
    val loading: Boolean = false,
    val error: String? = null,
    val info: String? = null,
    val needsVerification: Boolean = false
)
