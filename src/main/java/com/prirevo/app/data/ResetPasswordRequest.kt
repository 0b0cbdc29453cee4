/*
 * Body for resetPassword, pairing the account email with a code and new password.
 */
package com.prirevo.app.data

data class ResetPasswordRequest(
    val email: String,
    val code: String,
    val newPassword: String,
)
