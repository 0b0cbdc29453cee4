package com.prirevo.app.auth

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.prirevo.app.AppTest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class AuthTest : AppTest() {
    @Test fun startShowsLoginAndSignInReachesHomeWithToken() {
        respond("POST /api/auth/login", """{"access_token":"abc","token_type":"bearer","user":{"id":1,"full_name":"Ann Lee","email":"ann@example.com"}}""")
        launch()
        waitFor("Sign in")
        rule.onNodeWithText("E-mail").performTextInput("ann@example.com")
        rule.onNodeWithText("Password").performTextInput("secret123")
        rule.onNodeWithText("Sign in").performClick()
        waitFor("No mails.")
        assertTrue(request("POST /api/auth/login").body.readUtf8().contains("\"email\":\"ann@example.com\""))
        assertEquals("abc", runBlocking { app.sessionStore.current().token })
    }
}
