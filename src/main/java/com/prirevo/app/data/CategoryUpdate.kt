/*
 * Partial category change: each field defaults to null, so a caller sets only what changes.
 */
package com.prirevo.app.data

data class CategoryUpdate(
    val name: String? = null,
    val color: String? = null,
    val notify: Boolean? = null,
)
