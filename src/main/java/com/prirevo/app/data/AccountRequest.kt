/*
 * Carries every field needed to add an account, including the secret; username may be null.
 */
package com.prirevo.app.data

data class AccountRequest(
    val emailAddress: String,
    val displayName: String?,
    val imapHost: String,
    val imapPort: Int,
    val useSsl: Boolean,
    val username: String?,
    val authType: String,
    val folder: String,
    val syncFromDate: String,
    val secret: String
)
