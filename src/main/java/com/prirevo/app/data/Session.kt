package com.prirevo.app.data

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

/** The stored login: serverUrl is never blank, the other fields are null while signed out. */
data class Session(val serverUrl: String, val token: String?, val userName: String?, val userEmail: String?)

val Context.dataStore by preferencesDataStore(name = "session")
