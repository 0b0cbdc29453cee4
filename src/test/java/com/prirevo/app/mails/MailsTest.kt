/*
 * Exercises the mail list, selection mode and mail detail against the replies set up in start: 30
 * mails out of 45 total on page 1, one category Work with id 3, and one account with id 7 named
 * "Work box". listGets and firstPages read the recorded list requests, so a refetch shows up as a
 * higher count of page-1 calls. sent and shown poll through until, waiting for a query string or a
 * text to appear or vanish. Tests act through visible text and content descriptions, then compare
 * the JSON bodies the app posted.
 */
package com.prirevo.app.mails

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import com.prirevo.app.AppTest
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * A 320 by 640 dp screen, narrower than the categories tests', with Robolectric's native graphics
 * mode.
 */
@Config(qualifiers = "w320dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MailsTest : AppTest() {
    /**
     * Only id and subject vary. Every mail is unread, uncategorized and in account 7, and the
     * snippet "Snip" is what list matches on.
     */
    private fun mail(id: Int) = """{"id":$id,"account_id":7,"account_email":"ann@box.com","from_name":"Bob","from_address":"bob@x.com","subject":"Subject $id","snippet":"Snip","received_at":"2024-05-01T10:00:00+02:00","has_attachments":false,"is_read":false,"category_id":null,"category_name":null,"category_color":null}"""

    /**
     * Requiring "?" after /api/emails excludes detail fetches such as /api/emails/1.
     */
    private fun listGets() = requests.filter { it.method == "GET" && it.path!!.startsWith("/api/emails?") }

    /**
     * The trailing "&" keeps "page=1&" from matching page=10 or later pages.
     */
    private fun firstPages() = listGets().count { "page=1&" in it.path!! }

    /**
     * Matches the query anywhere in a list path, so "q=invoice" counts even with other filters
     * present.
     */
    private fun sent(query: String) = until { listGets().any { query in it.path!! } }

    private fun body(route: String) = request(route).body.readUtf8()

    /**
     * With yes false, it waits until no node shows the text.
     */
    private fun shown(text: String, yes: Boolean = true) = until { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() == yes }

    private fun click(text: String) = rule.onNodeWithText(text).performClick()

    /**
     * Restricted to dialogs because "Delete" also labels a button outside the confirm dialog.
     */
    private fun clickInDialog(text: String) = rule.onNode(hasText(text) and hasAnyAncestor(isDialog())).performClick()

    /**
     * Of the scrollable nodes, only the mail list contains a "Snip" snippet.
     */
    private val list get() = rule.onNode(hasScrollToIndexAction() and hasAnyDescendant(hasText("Snip")))

    @Before fun start() {
        // Every list GET gets this same page, and total 45 against 30 items leaves a second page
        // to load.
        respond("GET /api/emails", """{"items":[${(1..30).joinToString(",") { mail(it) }}],"total":45,"page":1,"page_size":30}""")
        respond("GET /api/categories", """[{"id":3,"name":"Work","color":"#FF0000","notify":true,"email_count":1,"unread_count":1,"rules":[]}]""")
        respond("GET /api/accounts", """[{"id":7,"email_address":"ann@box.com","display_name":"Work box","imap_host":"h","imap_port":993,"use_ssl":true,"username":"u","auth_type":"password","folder":"INBOX","sync_from_date":"2024-01-01","is_active":true,"email_count":30}]""")
        signIn()
        launch()
        shown("Subject 1")
        shown("Work")
    }

    /**
     * Scrolling to index 29, the last loaded mail, must fetch page=2. Chips are scrolled into view
     * before each click, since the row may not fit in 320 dp.
     */
    @Test fun listPagesFiltersAccountSearchAndPullToRefresh() {
        list.performScrollToIndex(29)
        sent("page=2")
        for ((chip, query) in listOf("Work" to "category_id=3", "Unread" to "unread_only=true", "Uncategorized" to "uncategorized=true")) {
            rule.onNodeWithText(chip).performScrollTo().performClick()
            sent(query)
        }
        // Several nodes are described as Account, and the first one opens the account filter.
        rule.onAllNodesWithContentDescription("Account")[0].performClick()
        click("Work box")
        sent("account_id=7")
        rule.onNodeWithContentDescription("Search").performClick()
        rule.onNode(hasSetTextAction()).performTextInput("invoice")
        sent("q=invoice")

        // Pull-to-refresh must post sync-all and refetch page 1, which is seen as firstPages
        // rising above this count.
        val before = firstPages()
        list.performScrollToIndex(0)
        list.performTouchInput { swipeDown() }
        body("POST /api/accounts/sync-all")
        until { firstPages() > before }
    }

    /**
     * A long press enters selection. Cancel leaves it, which is confirmed once no text contains
     * "selected".
     */
    @Test fun selectionCancelsMarksReadOrUnreadAndDeletesSelected() {
        rule.onNodeWithText("Subject 1").performTouchInput { longClick() }
        shown("1 selected")
        click("Cancel")
        until { rule.onAllNodesWithText("selected", substring = true).fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText("Subject 1").performTouchInput { longClick() }
        rule.onNodeWithText("Subject 2").performTouchInput { longClick() }
        shown("2 selected")
        rule.onNodeWithContentDescription("Mark read").performClick()
        // Mark read clears the selection after posting ids 1 and 2.
        assertEquals("""{"ids":[1,2],"is_read":true}""", body("POST /api/emails/mark-read"))
        shown("2 selected", false)
        requests.clear()
        rule.onNodeWithText("Subject 3").performTouchInput { longClick() }
        rule.onNodeWithContentDescription("Mark unread").performClick()
        assertEquals("""{"ids":[3],"is_read":false}""", body("POST /api/emails/mark-read"))
        shown("1 selected", false)

        respond("POST /api/emails/delete", """{"deleted":30,"server_deleted":0,"errors":null}""")
        rule.onNodeWithText("Subject 1").performTouchInput { longClick() }
        // Select all takes the 30 loaded mails, not the 45 in total.
        rule.onNodeWithContentDescription("Select all").performClick()
        shown("30 selected")
        click("Delete")
        // Clicking the dialog's toggle once yields delete_on_server false, so it starts ticked;
        // the detail delete at the end sends true without it.
        rule.onNode(isToggleable() and hasAnyAncestor(isDialog())).performClick()
        clickInDialog("Delete")
        assertEquals("""{"ids":[${(1..30).joinToString(",")}],"delete_on_server":false}""", body("POST /api/emails/delete"))
        // The count in the message comes from the reply's deleted field.
        shown("30 mail(s) deleted")
    }

    @Test fun detailShowsMailTogglesReadChangesCategoryAndDeletes() {
        // Dropping the closing brace of mail 1's JSON lets the detail fields be appended to it.
        val detail = mail(1).dropLast(1) + ""","to_addresses":"ann@box.com","cc_addresses":null,"body_text":"Hello body","body_html":null,"category_locked":false}"""
        respond("GET /api/emails/1", detail)
        respond("PATCH /api/emails/1", detail)
        click("Subject 1")
        shown("Hello body")
        rule.onNodeWithText("Bob <bob@x.com>").assertExists()

        // The fixture mail is unread, so toggling sends is_read true.
        rule.onNodeWithContentDescription("Toggle read").performClick()
        assertEquals("""{"is_read":true,"create_rule":false}""", body("PATCH /api/emails/1"))
        // The next PATCH reply names Work, so the detail's category chip reads Work afterwards.
        respond("PATCH /api/emails/1", detail.replace("\"category_name\":null", "\"category_name\":\"Work\""))
        click("Uncategorized")
        click("Work")
        shown("Filter added: mails from bob@x.com go to Work")
        // Choosing a category from Uncategorized also sends create_rule true, and the message
        // names the sender's address.
        assertEquals("""{"category_id":3,"create_rule":true}""", body("PATCH /api/emails/1"))
        click("Work")
        click("Uncategorized")
        shown("Category cleared")
        // Clearing the category sends no category_id key at all.
        assertEquals("""{"create_rule":false}""", body("PATCH /api/emails/1"))

        val before = firstPages()
        rule.onNodeWithContentDescription("Delete").performClick()
        clickInDialog("Delete")
        // Deleting from the detail removes only mail 1 and refetches page 1, after which the list
        // shows again.
        assertEquals("""{"ids":[1],"delete_on_server":true}""", body("POST /api/emails/delete"))
        until { firstPages() > before }
        shown("Hello body", false)
        shown("Snip")
    }
}
