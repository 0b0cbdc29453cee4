/*
 * One decoded notification; emailId may be null, and createdAt stays a raw string.
 */
package com.prirevo.app.data

data class NotificationDto(
    val id: Long,
    val emailId: Long?,
    val title: String,
    val body: String,
    val isRead: Boolean,
    val createdAt: String,
)
