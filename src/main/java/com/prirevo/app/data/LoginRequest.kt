package com.prirevo.app.data

data class LoginRequest(val email: String, val password: String)
