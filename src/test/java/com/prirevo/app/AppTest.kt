package com.prirevo.app

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.prirevo.app.data.UserDto
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app as the manifest joins it (MailApp, MainActivity) against a MockWebServer that
 * answers "METHOD /path" from [routes] (a bare {"message":"ok"} otherwise) and records each request.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule val rule = createEmptyComposeRule()
    val server = MockWebServer()
    val requests = CopyOnWriteArrayList<RecordedRequest>()
    private val routes = ConcurrentHashMap<String, MockResponse>()
    val app: MailApp get() = ApplicationProvider.getApplicationContext()

    @Before fun startServer() {
        // View models take the Application from a factory kept across tests, i.e. the first test's
        // app with its own ApiProvider: drop it so this test's app serves them.
        AndroidViewModelFactory::class.java.getDeclaredField("_instance").run { isAccessible = true; set(null, null) }
        respond("GET /api/categories", "[]")
        respond("GET /api/accounts", "[]")
        respond("GET /api/accounts/providers", "[]")
        respond("GET /api/emails", """{"items":[],"total":0,"page":1,"page_size":30}""")
        respond("GET /api/notifications", "[]")
        respond("GET /api/notifications/unread-count", """{"unread":0}""")
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests += request
                return routes[request.route()]
                    ?: MockResponse().setBody("""{"message":"ok"}""")
            }
        }
        server.start()
        // The preferences DataStore outlives each test's app in this JVM, so it is reset here.
        runBlocking {
            app.sessionStore.clearLogin()
            app.sessionStore.setFcmToken(null)
            app.sessionStore.setServerUrl(server.url("/").toString())
        }
    }

    @After fun stop() {
        // DataStore runs an edit in its caller's context, so one still queued from this test's main
        // thread would hold up every later edit: let pending edits end while that thread still runs.
        until { runBlocking { withTimeoutOrNull(200) { app.sessionStore.updateLastNotificationId(0) } } != null }
        // A scenario left open keeps its composition, which stops the next test's Compose from idling.
        scenarios.forEach { it.close() }
        server.shutdown()
    }

    fun respond(route: String, body: String, code: Int = 200) {
        routes[route] = MockResponse().setResponseCode(code).setBody(body)
    }

    fun signIn() = runBlocking { app.sessionStore.saveLogin("tok", UserDto(1, "Ann Lee", "ann@example.com")) }

    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()

    fun launch(intent: Intent? = null): ActivityScenario<MainActivity> =
        (if (intent == null) ActivityScenario.launch(MainActivity::class.java) else ActivityScenario.launch<MainActivity>(intent))
            .also { scenarios += it }

    /**
     * Waits for [cond], running the main looper's posts (answers, coroutines) and moving its clock
     * (delay) meanwhile, which Compose's waitUntil alone does not do under Robolectric.
     */
    fun until(cond: () -> Boolean) = rule.waitUntil(20_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        cond()
    }

    fun waitFor(text: String, substring: Boolean = false) = until {
        rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    /** The last request to "METHOD /path" (query left out), waiting for it to arrive. */
    fun request(route: String): RecordedRequest {
        until { requests.any { it.route() == route } }
        return requests.last { it.route() == route }
    }

    private fun RecordedRequest.route() = "$method ${path!!.substringBefore('?')}"
}
