/*
 * Holds one account's IMAP settings, sync progress, last error and email count; unlike the request
 * type, it has no secret field.
 */
package com.prirevo.app.data

data class AccountDto(
    val id: Int,
    val emailAddress: String,
    val displayName: String?,
    val imapHost: String,
    val imapPort: Int,
    val useSsl: Boolean,
    val username: String,
    val authType: String,
    val folder: String,
    val syncFromDate: String,
    val lastSyncedAt: String?,
    val lastError: String?,
    val isActive: Boolean,
    val emailCount: Int
)
