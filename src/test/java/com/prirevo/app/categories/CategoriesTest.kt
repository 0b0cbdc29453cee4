/*
 * Drives the Categories screens through the Compose test rule against canned server replies, then
 * checks the JSON bodies and query strings the app sends back. Each test begins with start, which
 * stubs the category list, signs in, launches and switches to the Categories tab. openWork goes
 * one step further, into the single Work category, and waits for its rule line to show. A test's
 * UI steps come before the request lookup that reads what those steps sent.
 */
package com.prirevo.app.categories

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.prirevo.app.AppTest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.Config

/**
 * Runs on a 360 by 640 dp extra-high-density screen, so the bottom bar and dialogs are laid out at
 * that size.
 */
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class CategoriesTest : AppTest() {
    /**
     * The one category fixture: its counts and single rule produce the summary "12 mails · 3
     * unread · 1 rules" and the rule line "from contains boss · priority 5". Id 1 appears in the
     * PATCH and DELETE paths, and rule id 7 is the one the rule delete targets.
     */
    private val work = """{"id":1,"name":"Work","color":"#2196F3","notify":true,"email_count":12,"unread_count":3,
        "rules":[{"id":7,"field":"from","match_type":"contains","pattern":"boss","priority":5}]}"""

    /** Signs in, starts the app and taps the bottom bar's Categories tab. */
    private fun start(categories: String = "[$work]") = run {
        respond("GET /api/categories", categories)
        signIn()
        launch().also { waitFor("Catégories"); rule.onNodeWithText("Catégories").performClick() }
    }

    /**
     * Waiting for the summary before tapping ensures the list has loaded, and the rule line shows
     * that the category screen has its data.
     */
    private fun openWork() {
        start()
        waitFor("12 mails · 3 unread · 1 rules")
        rule.onNodeWithText("Work").performClick()
        waitFor("from contains boss · priority 5")
    }

    /**
     * The list's only toggleable node is Work's notify switch, so one click sends notify false,
     * the opposite of the fixture's true.
     */
    @Test fun listShowsCountsNotifySwitchSendsNotifyAndTabOutlivesRecreation() { // J11
        val scenario = start()
        waitFor("12 mails · 3 unread · 1 rules")
        rule.onNode(isToggleable()).performClick()
        assertEquals("""{"notify":false}""", request("PATCH /api/categories/1").body.readUtf8())
        // A rotation recreates the activity: the Categories tab stays picked.
        scenario.recreate()
        waitFor("12 mails · 3 unread · 1 rules")
        // Checking that "No mails." is absent shows the recreated activity did not fall back to
        // the mail tab.
        rule.onNodeWithText("No mails.").assertDoesNotExist()
    }

    /**
     * The 409 reply's detail text is what the screen must display.
     */
    @Test fun newCategoryIsCreatedErrorShownAndReapplySendsIncludeManualAsTicked() { // J11
        start("[]")
        respond("POST /api/categories", """{"detail":"Name already used"}""", 409)
        rule.onNodeWithContentDescription("Add").performClick()
        // The trailing space is typed so the body shows the name trimmed to "Home".
        rule.onNodeWithText("Name").performTextInput("Home ")
        // One click on the dialog's toggle leaves notify false in the body, so the switch starts
        // ticked, and the colour #4CAF50 is sent without being picked.
        rule.onNode(isToggleable() and hasAnyAncestor(isDialog())).performClick()
        rule.onNodeWithText("Save").performClick()
        assertEquals("""{"name":"Home","color":"#4CAF50","notify":false}""",
            request("POST /api/categories").body.readUtf8())
        waitFor("Name already used")

        // Re-sorting without touching the dialog's toggle sends include_manual=false; ticking it
        // on the second run sends true. The reply's message is shown either way.
        respond("POST /api/categories/reapply", """{"message":"4 mails re-sorted"}""")
        rule.onNodeWithContentDescription("Re-apply all rules").performClick()
        rule.onNodeWithText("Re-sort all").performClick()
        assertEquals("/api/categories/reapply?include_manual=false", request("POST /api/categories/reapply").path)
        waitFor("4 mails re-sorted")
        requests.clear()
        rule.onNodeWithContentDescription("Re-apply all rules").performClick()
        rule.onNode(isToggleable() and hasAnyAncestor(isDialog())).performClick()
        rule.onNodeWithText("Re-sort all").performClick()
        assertEquals("/api/categories/reapply?include_manual=true", request("POST /api/categories/reapply").path)
    }

    /**
     * Picking subject and regex, the pattern " inv.* " goes out trimmed, and the Priority text "3"
     * goes out as the number 3.
     */
    @Test fun categoryScreenAddsAndDeletesRule() { // J12
        openWork()
        rule.onNodeWithContentDescription("Add rule").performClick()
        rule.onNodeWithText("subject").performClick()
        rule.onNodeWithText("regex").performClick()
        rule.onNodeWithText("Pattern").performTextInput(" inv.* ")
        rule.onNodeWithText("Priority").performTextReplacement("3")
        rule.onNodeWithText("Save").performClick()
        assertEquals("""{"field":"subject","match_type":"regex","pattern":"inv.*","priority":3}""",
            request("POST /api/categories/1/rules").body.readUtf8())
        rule.onNodeWithContentDescription("Delete rule").performClick()
        // No assertion follows; looking up the route is the check that the DELETE for fixture rule
        // 7 was sent.
        request("DELETE /api/categories/rules/7")
    }

    /**
     * Only the dialog's text field is replaced, so the PATCH carries the fixture's colour and
     * notify values unchanged. Deleting goes through a confirm button labelled Delete.
     */
    @Test fun categoryScreenEditsAndDeletesCategory() { // J12
        openWork()
        rule.onNodeWithContentDescription("Edit category").performClick()
        rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextReplacement("Job")
        rule.onNodeWithText("Save").performClick()
        assertEquals("""{"name":"Job","color":"#2196F3","notify":true}""",
            request("PATCH /api/categories/1").body.readUtf8())
        rule.onNodeWithContentDescription("Delete category").performClick()
        rule.onNodeWithText("Delete").performClick()
        request("DELETE /api/categories/1")
        waitFor("Categories") // back on the home screen's Categories tab
    }
}
