/*
 * Checks the login screen. Google sign-in through the device stub sends an id_token to the auth
 * stub, saves the account, shows a toast and finishes. The email button opens EmailAuthActivity,
 * and skipping just finishes the screen.
 */
package ru.solredex.lenta

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.*
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import ru.solredex.stubs.AuthStubs
import ru.solredex.stubs.StubServers
import ru.solredex.stubs.device.GoogleAccount

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp") // "Без авторизации" shows on screens wider than 400 dp
class LoginTest {
    private val env = LentaTestEnv()
    private val compose = createAndroidComposeRule<LoginActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(env).around(compose)

    @Test
    fun googleSignInSavesTheUserAndFinishes() {
        compose.onNodeWithText("Войти через Google").performClick()
        compose.waitUntil(10_000) { compose.activity.isFinishing }
        val account = GoogleAccount.TEST
        // Exactly one request reached the auth host, and its form body starts with the token
        // field.
        assertTrue(StubServers.requests(AuthStubs.GOOGLE_HOST).single().bodyText().startsWith("id_token="))
        // The saved user is the stub's id for the account's email, plus the account's name and
        // picture.
        assertEquals(listOf(AuthStubs.userId(account.email), account.name, account.picture), savedUser())
        assertEquals("Вход выполнен: ${account.name}", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun emailOpensItsScreenAndSkipCloses() {
        compose.onNodeWithText("Войти по email").performClick()
        assertEquals(EmailAuthActivity::class.java.name, nextStarted().component?.className)
        // Skipping starts nothing and only finishes the login screen.
        compose.onNodeWithText("Без авторизации").performClick()
        assertTrue(compose.activity.isFinishing)
    }
}
