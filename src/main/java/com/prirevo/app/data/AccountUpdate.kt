/*
 * Every field is optional and defaults to null, so a caller can name only the settings it sets;
 * email address cannot be given.
 */
package com.prirevo.app.data

data class AccountUpdate(
    val displayName: String? = null,
    val imapHost: String? = null,
    val imapPort: Int? = null,
    val useSsl: Boolean? = null,
    val username: String? = null,
    val authType: String? = null,
    val secret: String? = null,
    val folder: String? = null,
    val syncFromDate: String? = null,
    val isActive: Boolean? = null
)
