package com.prirevo.app.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/** Holds the server URL, token and user info for the current login session. */
class SessionStore(private val context: Context) {

    companion object {
        /** 10.0.2.2 is the host's localhost from the emulator. */
        private const val EMULATOR_HOST = "10.0.2.2"

        /**
         * Null or blank input gives the default URL, so the session's server URL is never empty.
         */
        fun effectiveServerUrl(stored: String?): String {
            if (stored.isNullOrBlank()) return "https://server.example/"
            // A stored emulator URL is ignored unless the default server itself is on the emulator host.
            if (EMULATOR_HOST in stored && EMULATOR_HOST !in "https://server.example/") {
                return "https://server.example/"
            }
            return stored
        }

        fun normalizeUrl(url: String): String {
            var cleaned = url.trim()
            if (!cleaned.startsWith("http://") && !cleaned.startsWith("https://")) {
                cleaned = "http://$cleaned"
            }
            return if (cleaned.endsWith("/")) cleaned else "$cleaned/"
        }
    }

    private object Keys {
        val SERVER_URL = stringPreferencesKey("server_url")
        val TOKEN = stringPreferencesKey("token")
        val USER_NAME = stringPreferencesKey("user_name")
        val USER_EMAIL = stringPreferencesKey("user_email")
        val LAST_NOTIFICATION_ID = longPreferencesKey("last_notification_id")
        val FCM_TOKEN = stringPreferencesKey("fcm_token")
    }

    /**
     * Every read goes through effectiveServerUrl, so a missing or blank stored URL shows up as the
     * default, not null.
     */
    val session: Flow<Session> = context.dataStore.data.map { prefs ->
        Session(
            effectiveServerUrl(prefs[Keys.SERVER_URL]),
            prefs[Keys.TOKEN],
            prefs[Keys.USER_NAME],
            prefs[Keys.USER_EMAIL],
        )
    }

    suspend fun current(): Session = session.first()

    suspend fun setServerUrl(url: String) {
        context.dataStore.edit { it[Keys.SERVER_URL] = normalizeUrl(url) }
    }

    suspend fun saveLogin(token: String, user: UserDto) {
        context.dataStore.edit {
            it[Keys.TOKEN] = token
            it[Keys.USER_NAME] = user.fullName
            it[Keys.USER_EMAIL] = user.email
        }
    }

    suspend fun clearLogin() {
        // The server URL and FCM token survive logout. The notification watermark is dropped, so
        // the next login counts from 0.
        context.dataStore.edit {
            it.remove(Keys.TOKEN)
            it.remove(Keys.USER_NAME)
            it.remove(Keys.USER_EMAIL)
            it.remove(Keys.LAST_NOTIFICATION_ID)
        }
    }

    /** Highest seen notification id, or 0 if none was stored. */
    suspend fun lastNotificationId(): Long =
        context.dataStore.data.first()[Keys.LAST_NOTIFICATION_ID] ?: 0L

    /** Advances the watermark; a lower id is ignored (never moves the cursor backward). */
    suspend fun updateLastNotificationId(id: Long) {
        // The read and the compare run inside one edit transaction, so concurrent updates cannot
        // move the stored id backward.
        context.dataStore.edit {
            val current = it[Keys.LAST_NOTIFICATION_ID] ?: 0L
            if (id > current) it[Keys.LAST_NOTIFICATION_ID] = id
        }
    }

    /** Last stored FCM registration token. */
    suspend fun fcmToken(): String? =
        context.dataStore.data.first()[Keys.FCM_TOKEN]

    suspend fun setFcmToken(token: String?) {
        context.dataStore.edit {
            // Null removes the key, because a preferences entry cannot hold null.
            if (token == null) it.remove(Keys.FCM_TOKEN) else it[Keys.FCM_TOKEN] = token
        }
    }

    /** Clears an override so the session falls back to the default server URL. */
    suspend fun resetServerUrl() {
        context.dataStore.edit { it.remove(Keys.SERVER_URL) }
    }
}
