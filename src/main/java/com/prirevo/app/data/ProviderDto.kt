/*
 * A mail provider preset: its IMAP host, port, SSL flag and help text.
 */
package com.prirevo.app.data

data class ProviderDto(
    val key: String,
    val name: String,
    val imapHost: String,
    val imapPort: Int,
    val useSsl: Boolean,
    val help: String,
)
