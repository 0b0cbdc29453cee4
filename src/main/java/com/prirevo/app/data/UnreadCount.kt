package com.prirevo.app.data

data class UnreadCount(val unread: Int)
