package com.prirevo.app.data

/**
 * Body for markNotificationsRead, listing NotificationDto.id values to mark.
 */
data class MarkNotificationsRequest(
    val ids: List<Long>,
)
