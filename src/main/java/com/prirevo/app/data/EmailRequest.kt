package com.prirevo.app.data

data class EmailRequest(val email: String)
