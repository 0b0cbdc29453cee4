package com.prirevo.app.data

data class TokenResponse(val accessToken: String, val user: UserDto)
