/*
 * Covers the Notifications tab, the background PollWorker, and device registration on sign-in and
 * sign-out. State is read through the home activity's NotificationsViewModel, through
 * Robolectric's shadow NotificationManager for posted notifications, and through sessionStore for
 * the last-seen notification id and the push token. start closes any earlier scenario before
 * launching, so vm always reads from one open activity.
 */
package com.prirevo.app.notifications

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.work.ListenableWorker.Result
import androidx.work.testing.TestListenableWorkerBuilder
import com.prirevo.app.AppTest
import com.prirevo.app.MainActivity
import com.prirevo.app.notify.PollWorker
import com.prirevo.app.ui.notifications.NotificationsViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class NotificationsTest : AppTest() {
    /**
     * A null emailId gives a notification tied to no mail, like "Sync failed", and the id is what
     * the cursor tracks.
     */
    private fun note(id: Long, emailId: Long?, title: String) =
        """{"id":$id,"email_id":$emailId,"title":"$title","body":"Body $id","is_read":false,"created_at":"2024-05-01T10:00:00"}"""
    private val nm get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    /**
     * The cursor is the stored last notification id, read by blocking on the suspend call.
     */
    private fun cursor() = runBlocking { app.sessionStore.lastNotificationId() }
    /**
     * Builds PollWorker for the app and runs doWork directly on the test thread, returning its
     * Result.
     */
    private fun poll() = runBlocking { TestListenableWorkerBuilder<PollWorker>(app).build().doWork() }
    private var scenario: ActivityScenario<MainActivity>? = null
    private fun start(text: String, intent: Intent? = null) { scenario?.close(); scenario = launch(intent); see(text) }
    private fun see(text: String) = waitFor(text)
    // The badge sits in the tab's cleared semantics, so its source is read: the home's view model.
    private fun vm(): NotificationsViewModel {
        lateinit var m: NotificationsViewModel
        // ViewModelProvider returns the activity's existing instance for this key and class, or
        // else makes a new one. onActivity runs on the main thread before returning, which lets
        // the lateinit be set.
        scenario!!.onActivity { m = ViewModelProvider(it)["notifications_tok", NotificationsViewModel::class.java] }
        return m
    }

    /**
     * Two unread notes, newest first: id 2 has no mail, and id 1 points to mail 5.
     */
    @Test fun tabListsMarksReadOpensMailAndClearsWithBadge() {
        respond("GET /api/notifications", "[${note(2, null, "Sync failed")},${note(1, 5, "Mail from Bob")}]")
        respond("GET /api/emails/5", """{"id":5,"account_id":1,"subject":"Hello Ann"}""")
        signIn()
        // Launch lands on the mail tab, whose empty text is awaited.
        start("No mails.")
        until { vm().state.value.items.size == 2 }
        // Off the Notifications tab the badge takes the server's count.
        respond("GET /api/notifications/unread-count", """{"unread":7}""")
        rule.onNodeWithText("Comptes").performClick()
        // Off the tab, unread follows the server's count of 7; back on it, unread matches the two
        // listed notes.
        until { vm().state.value.unread == 7 }
        rule.onNodeWithText("Notifs").performClick()
        see("Mail from Bob")
        until { vm().state.value.unread == 2 }
        rule.onNodeWithText("Mail from Bob").performClick()
        see("Hello Ann")
        // Opening the note shows mail 5 and marks only note 1 read.
        assertEquals("""{"ids":[1]}""", request("POST /api/notifications/read").body.readUtf8())
        rule.onNodeWithContentDescription("Back").performClick()
        see("Sync failed")
        requests.clear()
        rule.onNodeWithContentDescription("Mark all read").performClick()
        // Mark all read posts an empty object, and unread drops to 0.
        assertEquals("{}", request("POST /api/notifications/read").body.readUtf8())
        until { vm().state.value.unread == 0 }
        rule.onNodeWithContentDescription("Clear all").performClick()
        see("No notifications.")
        request("DELETE /api/notifications")
    }

    /**
     * Before sign-in, the poll succeeds without any request.
     */
    @Test fun pollPostsNewOnesAdvancesCursorAndTapOpensMailOrTab() {
        assertEquals(Result.success(), poll())
        assertTrue(requests.isEmpty())
        signIn()
        runBlocking { app.sessionStore.updateLastNotificationId(2) }
        respond("GET /api/notifications", """{"detail":"boom"}""", 500)
        // The 500 reply makes the worker ask for a retry, and the cursor stays at 2.
        assertEquals(Result.retry(), poll())
        assertEquals(2L, cursor())
        respond("GET /api/notifications", "[${note(4, 5, "Mail from Bob")},${note(3, null, "Sync failed")}]")
        assertEquals(Result.success(), poll())
        // The fetch asks for unread notes newer than the cursor, both notes 4 and 3 are posted,
        // and the cursor moves to the highest id, 4.
        assertTrue(requests.last().path!!.contains("unread_only=true&since_id=2"))
        assertEquals(listOf("Mail from Bob", "Sync failed"),
            nm.allNotifications.map { it.extras.getCharSequence(Notification.EXTRA_TITLE).toString() }.sorted())
        assertEquals(4L, cursor())
        respond("GET /api/emails/5", """{"id":5,"account_id":1,"subject":"Hello Ann"}""")
        // Each posted notification's id equals its note id. Note 4's tap intent opens mail 5,
        // while note 3, which has no mail, opens the Notifications tab.
        start("Hello Ann", shadowOf(nm.getNotification(4).contentIntent).savedIntent)
        request("GET /api/emails/5")
        start("Notifications", shadowOf(nm.getNotification(3).contentIntent).savedIntent)
    }

    @Test fun signInRegistersDeviceAndMarksAllSeenSignOutRemovesIt() {
        respond("POST /api/auth/login", """{"access_token":"tok","token_type":"bearer","user":{"id":1,"full_name":"Ann Lee","email":"ann@example.com"}}""")
        respond("GET /api/notifications", "[${note(9, 5, "Mail from Bob")}]")
        start("Sign in")
        rule.onNodeWithText("E-mail").performTextReplacement("ann@example.com")
        rule.onNodeWithText("Password").performTextReplacement("secret123")
        rule.onNodeWithText("Sign in").performClick()
        // Sign-in registers the stored push token with platform android.
        val device = request("POST /api/devices").body.readUtf8()
        val fcm = runBlocking { app.sessionStore.fcmToken() }!!
        assertEquals("""{"token":"$fcm","platform":"android"}""", device)
        // A fetch with limit=1 sets the cursor to the newest id, 9, so existing notes count as
        // seen.
        assertTrue(requests.any { it.path!!.matches(Regex("/api/notifications\\?.*&limit=1")) })
        assertEquals(9L, cursor())
        // The last node described as Account opens the menu that holds "Déconnexion".
        rule.onAllNodesWithContentDescription("Account").onLast().performClick()
        rule.onNodeWithText("Déconnexion").performClick()
        see("Sign in")
        // Sign-out deletes the device by its token and clears the session's token.
        request("DELETE /api/devices/$fcm")
        assertNull(runBlocking { app.sessionStore.current().token })
    }
}
