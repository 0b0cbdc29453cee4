package com.prirevo.app.auth

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.prirevo.app.AppTest
import com.prirevo.app.data.userMessage
import java.io.IOException
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import retrofit2.HttpException
import retrofit2.Response

class AuthTest : AppTest() {
    private fun start(text: String = "Sign in") { launch(); see(text) }
    private fun see(text: String) = waitFor(text, substring = true)
    private fun type(label: String, text: String) = rule.onNodeWithText(label).performTextReplacement(text)
    private fun click(text: String) = rule.onNode(hasText(text) and hasClickAction()).performScrollTo().performClick()
    private fun body(route: String) = request(route).body.readUtf8()
    private fun session() = runBlocking { app.sessionStore.current() }

    @Test fun startShowsLoginAndSignInReachesHomeWithToken() {
        respond("POST /api/auth/login", """{"access_token":"abc","token_type":"bearer","user":{"id":1,"full_name":"Ann Lee","email":"ann@example.com"}}""")
        start()
        type("E-mail", "ann@example.com")
        type("Password", "secret123")
        click("Sign in")
        see("No mails.")
        assertEquals("""{"email":"ann@example.com","password":"secret123"}""", body("POST /api/auth/login"))
        assertEquals("abc", session().token)
    }

    @Test fun signInErrorsShowAndUnverifiedOffersResend() {
        start()
        click("Sign in")
        see("Enter your e-mail and password")
        type("E-mail", "ann@example.com")
        type("Password", "wrong-pass")
        respond("POST /api/auth/login", """{"detail":"Incorrect email or password."}""", 401)
        click("Sign in")
        see("Incorrect email or password.")
        rule.onNodeWithText("Resend verification e-mail").assertDoesNotExist()
        respond("POST /api/auth/login", """{"detail":"Verify your e-mail first."}""", 403)
        respond("POST /api/auth/resend-verification", """{"message":"A new link has been sent."}""")
        click("Sign in")
        see("Verify your e-mail first.")
        click("Resend verification e-mail")
        see("A new link has been sent.")
        assertEquals("""{"email":"ann@example.com"}""", body("POST /api/auth/resend-verification"))
        assertNull(session().token)
    }

    @Test fun serverSettingsSaveResetAndUrlErrors() {
        start()
        type("E-mail", "ann@example.com")
        type("Password", "secret123")
        click("Server settings")
        type("Server URL", " ")
        click("Sign in")
        see("Enter the server URL under Server settings")
        type("Server URL", "127.0.0.1:1")
        click("Save")
        until { session().serverUrl == "http://127.0.0.1:1/" }
        click("Sign in")
        see("Cannot reach the server")
        click("Reset to default")
        until { session().serverUrl == "https://server.example/" }
        see("https://server.example/")
    }

    @Test fun registerChecksFieldsThenShowsServerMessageOnLogin() {
        respond("POST /api/auth/register", """{"message":"Account created, verify it."}""")
        start()
        click("Create account")
        val checks = listOf("Name" to " Ann Lee ", "E-mail" to "ann@example.com", "Password" to "secret123", "Confirm password" to "secret123")
        val errors = listOf("Enter your name", "Enter a valid e-mail", "Password must be at least 8 characters", "Passwords do not match")
        type("E-mail", "ann@")
        type("Password", "short")
        type("Confirm password", "other")
        for (i in errors.indices) {
            click("Register")
            see(errors[i])
            type(checks[i].first, checks[i].second)
        }
        click("Register")
        see("Account created, verify it.")
        rule.onNodeWithText("Sign in").assertExists()
        assertEquals("""{"full_name":"Ann Lee","email":"ann@example.com","password":"secret123"}""", body("POST /api/auth/register"))
    }

    @Test fun forgotThenResetReturnsToLogin() {
        respond("POST /api/auth/forgot-password", """{"message":"Code sent."}""")
        respond("POST /api/auth/reset-password", """{"message":"Password changed."}""")
        start()
        click("Forgot password?")
        click("Send code")
        see("Enter your e-mail")
        type("E-mail", "ann@example.com")
        click("Send code")
        see("New password")
        assertEquals("""{"email":"ann@example.com"}""", body("POST /api/auth/forgot-password"))
        type("Code", "12345")
        type("New password", "newpass123")
        type("Confirm password", "newpass123")
        click("Reset password")
        see("Enter the 6-digit code from the e-mail")
        type("Code", "123456")
        click("Reset password")
        see("Password changed.")
        rule.onNodeWithText("Sign in").assertExists()
        assertEquals("""{"email":"ann@example.com","code":"123456","new_password":"newpass123"}""", body("POST /api/auth/reset-password"))
    }

    @Test fun unauthorizedCallReturnsToLogin() {
        signIn()
        start("No mails.")
        respond("GET /api/accounts", """{"detail":"Not authenticated"}""", 401)
        rule.onNodeWithText("Comptes").performClick()
        see("Sign in")
        assertNull(session().token)
    }

    @Test fun userMessageTurnsFailuresIntoShortTexts() {
        fun http(code: Int, body: String) = HttpException(Response.error<Any>(code, body.toResponseBody("application/json".toMediaType())))
        assertEquals("Wrong code.", http(400, """{"detail":"Wrong code."}""").userMessage())
        assertEquals("email: field required\nbad value",
            http(422, """{"detail":[{"loc":["body","email"],"msg":"field required"},{"msg":"bad value"}]}""").userMessage())
        assertEquals("Server error (502)", http(502, "<html>Bad gateway</html>").userMessage())
        assertEquals("Cannot reach the server. Check the server URL and your internet connection.", IOException("refused").userMessage())
    }
}
