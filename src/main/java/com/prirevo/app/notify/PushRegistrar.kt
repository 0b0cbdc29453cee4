/*
 * Gets the Firebase Cloud Messaging token and registers or unregisters it with the app's server.
 * fetchToken turns the token Task's callbacks into a suspend call and yields null when Firebase
 * has no initialized app or the request fails. register saves the token in sessionStore before
 * calling the server, so unregister can later send that same token even if registration failed.
 * Server errors in both calls are logged and not rethrown.
 */
package com.prirevo.app.notify

import android.util.Log
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.prirevo.app.MailApp
import com.prirevo.app.data.DeviceRequest
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

object PushRegistrar {
    private const val TAG = "PushRegistrar"

    private suspend fun fetchToken(app: MailApp): String? {
        // Returning null here keeps FirebaseMessaging from being used when no app is initialized.
        if (FirebaseApp.getApps(app).isEmpty()) return null
        return suspendCancellableCoroutine { cont ->
            try {
                FirebaseMessaging.getInstance().token
                    .addOnSuccessListener { cont.resume(it) }
                    .addOnFailureListener { cont.resume(null) }
            } catch (_: Exception) {
                // A synchronous throw also resumes with null, so the suspended caller is not left
                // waiting.
                cont.resume(null)
            }
        }
    }

    suspend fun register(app: MailApp) {
        val token = fetchToken(app) ?: return
        app.sessionStore.setFcmToken(token)
        try {
            val api = app.apiProvider.api()
            api.registerDevice(DeviceRequest(token))
        } catch (e: Exception) {
            Log.w(TAG, "Device registration failed", e)
        }
    }

    suspend fun unregister(app: MailApp) {
        // With no stored token there is nothing to unregister.
        val token = app.sessionStore.fcmToken() ?: return
        try {
            val api = app.apiProvider.api()
            api.unregisterDevice(token)
        } catch (e: Exception) {
            Log.w(TAG, "Device unregistration failed", e)
        }
    }
}
