/*
 * Checks the email sign-in screen against the auth stub. It covers sending a code, entering the
 * code the stub mailed, saving the user and opening the feed. It also covers the code step
 * surviving recreation, going back with the address kept, resending, and the TV screen handing
 * over to TvAuthActivity.
 */
package ru.solredex.lenta

import android.content.pm.PackageManager
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.solredex.stubs.AuthStubs
import ru.solredex.stubs.StubServers

@RunWith(RobolectricTestRunner::class)
class EmailAuthTest {
    private val env = LentaTestEnv()
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(env).around(compose)

    private fun sendCodeTo(email: String) {
        compose.input(email)
        compose.click("Получить код", thenShows = "Код из письма")
    }

    @Test
    fun rightCodeSavesTheUserAndOpensTheFeed() {
        ActivityScenario.launch(EmailAuthActivity::class.java).running { screen ->
            sendCodeTo("Anna@Mail.example")
            compose.input(StubServers.emailCodes["anna@mail.example"]!!)
            compose.onNodeWithText("Войти").performClick()
            compose.waitUntil(10_000) { screen.isFinishing }
        }
        assertEquals(MainActivity::class.java.name, nextStarted().component?.className)
        // Saved user: the stub's id for the address, the name "Anna" and an empty avatar.
        assertEquals(listOf(AuthStubs.userId("anna@mail.example"), "Anna", ""), savedUser())
    }

    @Test
    fun backResendAndTheTvSwitch() {
        ActivityScenario.launch(EmailAuthActivity::class.java).use {
            sendCodeTo("anna@mail.example")
            it.recreate() // turned: still the code step, its field and buttons shown
            compose.onNodeWithText("Код из письма").assertExists()
            compose.onNodeWithText("← Назад").performClick()
            // Going back keeps the address typed before.
            compose.onNode(hasSetTextAction()).assert(hasText("anna@mail.example"))
            sendCodeTo("anna@mail.example")
            compose.onNodeWithText("Отправить еще раз").performClick()
            // Three requests to the email host: two sends and one resend. Recreation sent nothing.
            compose.waitUntil(10_000) { StubServers.requests(AuthStubs.EMAIL_HOST).size == 3 }
        }
        // Declared as a TV, the same screen offers the phone-number path instead.
        shadowOf(env.app.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
        ActivityScenario.launch(EmailAuthActivity::class.java).running { tv ->
            compose.onNodeWithText("Вход по номеру телефона", substring = true).performClick()
            assertEquals(TvAuthActivity::class.java.name, nextStarted().component?.className)
            // Handing over also finishes the email screen.
            assertTrue(tv.isFinishing)
        }
    }
}
