/*
 * Result of a delete, with separate deleted and serverDeleted counts and an error list that may be
 * null.
 */
package com.prirevo.app.data

data class DeleteEmailsResponse(
    val deleted: Int,
    val serverDeleted: Int,
    val errors: List<String>?,
)
