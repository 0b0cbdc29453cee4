/*
 * Carries an optional category and read-state change; unset fields default to null, createRule to
 * false.
 */
package com.prirevo.app.data

data class EmailUpdate(
    val categoryId: Int? = null,
    val isRead: Boolean? = null,
    val createRule: Boolean = false,
)
