package com.prirevo.app.ui.notifications

import com.prirevo.app.data.NotificationDto

data class NotificationsUiState(
    val items: List<NotificationDto> = emptyList(),
    val unread: Int = 0,
    val loading: Boolean = false,
    val error: String? = null,
)
