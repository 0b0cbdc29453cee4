package com.prirevo.app.data

import com.google.gson.JsonParser
import retrofit2.HttpException
import java.io.IOException

/**
 * Converts any failure from the API layer into a short, human-readable message.
 */
fun Throwable.userMessage(): String = when (this) {
    is HttpException -> parseDetail(this) ?: "Server error (${code()})"
    is IOException -> "Cannot reach the server. Check the server URL and your " +
        "internet connection."
    else -> message ?: "Unexpected error"
}

/**
 * Returns null when the error body has no usable "detail", so the caller falls back to "Server
 * error (code)".
 */
private fun parseDetail(e: HttpException): String? {
    return try {
        // The error body can be read only once. A missing body becomes empty text, which fails the
        // object parse below and ends in the catch.
        val body = e.response()?.errorBody()?.string().orEmpty()
        val detail = JsonParser.parseString(body).asJsonObject.get("detail")
            ?: return null
        when {
            // Plain string errors, e.g. {"detail": "Incorrect email or password."}
            detail.isJsonPrimitive -> detail.asString
            // Validation errors: a list of objects with "loc" and "msg".
            detail.isJsonArray -> detail.asJsonArray.joinToString("\n") { item ->
                val obj = item.asJsonObject
                // The last "loc" entry names the field, e.g. ["body","email"] gives "email:
                // <msg>".
                val field = obj.getAsJsonArray("loc")?.lastOrNull()?.asString
                val msg = obj.get("msg")?.asString ?: "invalid"
                if (field != null) "$field: $msg" else msg
            }
            else -> null
        }
    } catch (_: Exception) {
        // Malformed JSON or an unexpected shape yields null rather than throwing.
        null
    }
}
