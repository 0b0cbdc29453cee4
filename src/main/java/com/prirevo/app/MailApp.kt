/*
 * Creates the session store and the API provider that takes it at each process start, then sets up
 * the notification channel and schedules the background poll.
 */
package com.prirevo.app

import android.app.Application
import androidx.work.Configuration
import com.prirevo.app.data.ApiProvider
import com.prirevo.app.data.SessionStore
import com.prirevo.app.notify.NotificationHelper
import com.prirevo.app.notify.PollWorker

class MailApp : Application(), Configuration.Provider {
    /**
     * Assigned only in onCreate; reading either property before then throws, as lateinit does.
     */
    lateinit var sessionStore: SessionStore
        private set
    lateinit var apiProvider: ApiProvider
        private set

    override fun onCreate() {
        super.onCreate()
        sessionStore = SessionStore(this)
        // Built after the store, which it receives.
        apiProvider = ApiProvider(sessionStore)

        NotificationHelper.createChannel(this)
        // Schedule the background poll
        PollWorker.schedule(this)
    }

    // WorkManager initialises on demand from this, not from a manifest provider.
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}
