/*
 * Sign-up body for register: full name, email and password.
 */
package com.prirevo.app.data

data class RegisterRequest(
    val fullName: String,
    val email: String,
    val password: String,
)
