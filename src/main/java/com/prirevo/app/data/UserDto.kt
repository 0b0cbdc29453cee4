package com.prirevo.app.data

data class UserDto(val id: Int, val fullName: String, val email: String)
