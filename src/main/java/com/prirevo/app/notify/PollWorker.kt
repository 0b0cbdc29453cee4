/*
 * Polls the server in the background for new notifications while a session token exists, shows
 * each one as a system notification, and remembers the highest id seen. schedule enqueues one
 * unique 15-minute periodic job that runs only when a network is connected, and the KEEP policy
 * leaves any existing schedule in place on repeated calls. checkNow and markAllSeen share the
 * last-seen id in sessionStore: checkNow reads it for the request and advances it after showing
 * items, while markAllSeen jumps it to the newest item without showing anything.
 */
package com.prirevo.app.notify

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.prirevo.app.MailApp
import java.util.concurrent.TimeUnit

class PollWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val app = applicationContext as MailApp
        // Without a token the run still reports success, so WorkManager does not retry it and the
        // next period polls again.
        if (app.sessionStore.current().token == null) return Result.success()
        return try {
            checkNow(app)
            Result.success()
        } catch (_: Exception) {
            // Any failure in the poll asks WorkManager to retry with backoff rather than wait a
            // full period.
            Result.retry()
        }
    }

    companion object {
        private const val WORK_NAME = "notification_poll"

        fun schedule(context: Context) {
            val request = PeriodicWorkRequestBuilder<PollWorker>(15, TimeUnit.MINUTES)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .build()
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request
            )
        }

        suspend fun checkNow(app: MailApp) {
            val sessionStore = app.sessionStore
            val lastId = sessionStore.lastNotificationId()
            val api = app.apiProvider.api()
            // Sorting by ascending id posts the oldest first; for example, ids 7, 5, 6 are shown
            // as 5, 6, 7.
            val items = api.notifications(true, lastId, 20).sortedBy { it.id }
            for (n in items) {
                NotificationHelper.show(app, n.id, n.title, n.body, n.emailId)
            }
            // The stored id advances only after every item is shown, so a throw leaves it
            // unchanged and the next run fetches those items again. An empty list also leaves it
            // unchanged.
            items.maxOfOrNull { it.id }?.let { sessionStore.updateLastNotificationId(it) }
        }

        suspend fun markAllSeen(app: MailApp) {
            val api = app.apiProvider.api()
            // The single returned item is taken as the newest. An empty result returns without
            // touching the stored id.
            val latest = api.notifications(limit = 1).firstOrNull() ?: return
            app.sessionStore.updateLastNotificationId(latest.id)
        }
    }
}
