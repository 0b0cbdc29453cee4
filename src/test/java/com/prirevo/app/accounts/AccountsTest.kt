package com.prirevo.app.accounts

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.prirevo.app.AppTest
import com.prirevo.app.ui.accounts.MAX_ACCOUNTS
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class AccountsTest : AppTest() {
    private fun acc(id: Int, error: String? = null) = """{"id":$id,"email_address":"box$id@example.com",
        "display_name":"Box $id","imap_host":"imap.example.com","imap_port":993,"use_ssl":true,
        "username":"box$id@example.com","auth_type":"password","folder":"INBOX","sync_from_date":"2024-01-01",
        "last_synced_at":null,"last_error":${error?.let { "\"$it\"" }},"is_active":true,"email_count":42}"""

    private fun openAccounts(vararg accounts: String) {
        respond("GET /api/accounts", accounts.joinToString(",", "[", "]"))
        signIn()
        launch()
        waitFor("Comptes")
        rule.onNodeWithText("Comptes").performClick()
        waitFor("Accounts")
    }

    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    /** Waits for [text] to show, then to go (a snackbar covers the card's row on the small test screen). */
    private fun shownThenGone(text: String) {
        waitFor(text)
        until { rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }
    }

    // J13: the list shows an account's fields; the add button goes away at MAX_ACCOUNTS.
    @Test fun listShowsAccountAndHidesAddAtMax() {
        openAccounts(acc(1, "Login refused"))
        waitFor("box1@example.com")
        listOf("Box 1", "42 mails", "Never synced", "Login refused").forEach { rule.onNodeWithText(it).assertExists() }
        rule.onNodeWithContentDescription("Add account").assertExists()
        respond("GET /api/accounts", (1..MAX_ACCOUNTS).joinToString(",", "[", "]") { acc(it) })
        rule.onNodeWithText("Mails").performClick()
        rule.onNodeWithText("Comptes").performClick()
        waitFor("box2@example.com")
        rule.onAllNodesWithContentDescription("Add account").assertCountEquals(0)
    }

    // J13: sync now, the active switch and delete (after the confirmation) send their calls.
    @Test fun syncActiveAndDeleteSendCalls() {
        openAccounts(acc(3))
        waitFor("box3@example.com")
        rule.onNodeWithContentDescription("Sync now").performClick()
        shownThenGone("Sync started")
        request("POST /api/accounts/3/sync")
        respond("PATCH /api/accounts/3", acc(3))
        rule.onNode(isToggleable()).performClick()
        shownThenGone("Mailbox updated")
        assertEquals("""{"is_active":false}""", request("PATCH /api/accounts/3").body.readUtf8())
        rule.onNodeWithContentDescription("Delete").performClick()
        waitFor("Delete account?")
        assertTrue(requests.none { it.method == "DELETE" })
        respond("DELETE /api/accounts/3", """{"message":"Account deleted"}""")
        rule.onNodeWithText("Delete").performClick()
        waitFor("Account deleted")
        request("DELETE /api/accounts/3")
    }

    // J14: a provider fills the form, test connection shows the server's message, a refused save
    // shows its detail and stays, an accepted one sends the same request and leaves the editor.
    @Test fun addWithProviderTestAndSave() {
        respond("GET /api/accounts/providers", """[{"key":"ex","name":"Example Mail","imap_host":"imap.ex.org",
            "imap_port":143,"use_ssl":false,"help":"Use an app password."}]""")
        openAccounts()
        rule.onNodeWithContentDescription("Add account").performClick()
        waitFor("Example Mail")
        rule.onNodeWithText("Example Mail").performClick()
        waitFor("Use an app password.")
        rule.onNodeWithText("imap.ex.org").assertExists()
        rule.onNodeWithText("143").assertExists()
        rule.onNodeWithText("E-mail address").performTextInput("me@ex.org")
        rule.onNodeWithText("Password / app password").performScrollTo().performTextInput("pw1")
        respond("POST /api/accounts/test", """{"message":"Connection OK, 12 mails"}""")
        click("Test connection")
        waitFor("Connection OK, 12 mails")
        val body = request("POST /api/accounts/test").body.readUtf8()
        listOf(""""email_address":"me@ex.org"""", """"imap_host":"imap.ex.org"""", """"imap_port":143""",
            """"use_ssl":false""", """"folder":"INBOX"""", """"secret":"pw1"""", """"sync_from_date":"""")
            .forEach { assertTrue(body, body.contains(it)) }
        respond("POST /api/accounts", """{"detail":"Mailbox already added"}""", 400)
        click("Save")
        waitFor("Mailbox already added")
        respond("POST /api/accounts", acc(9))
        click("Save")
        waitFor("Accounts") // back on the list
        assertEquals(body, requests.last { it.path == "/api/accounts" && it.method == "POST" }.body.readUtf8())
    }

    // J14: editing sends only the changed field, and no secret when it is left blank.
    @Test fun editSendsOnlyChangedField() {
        openAccounts(acc(4))
        waitFor("box4@example.com")
        rule.onNodeWithContentDescription("Edit").performClick()
        waitFor("Edit account")
        waitFor("imap.example.com")
        rule.onNodeWithText("Box 4").performTextReplacement("Work")
        respond("PATCH /api/accounts/4", acc(4))
        click("Save")
        waitFor("Accounts") // back on the list
        assertEquals("""{"display_name":"Work"}""", request("PATCH /api/accounts/4").body.readUtf8())
    }
}
