/*
 * A category as received, with its email and unread counts; rules may be null.
 */
package com.prirevo.app.data

data class CategoryDto(
    val id: Int,
    val name: String,
    val color: String,
    val notify: Boolean,
    val emailCount: Int,
    val unreadCount: Int,
    val rules: List<RuleDto>?,
)
