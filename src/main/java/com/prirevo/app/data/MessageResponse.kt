package com.prirevo.app.data

data class MessageResponse(val message: String)
