package com.prirevo.app.data

/**
 * Body for markNotificationsRead, listing NotificationDto.id values to mark; null marks all.
 */
data class MarkNotificationsRequest(
    val ids: List<Long>?,
)
