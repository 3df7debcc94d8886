/*
 * Walks the TV sign-in screen through a full email-code flow with Compose tests: sending a code,
 * trying a wrong one, resending, and going back to change the email. It then signs in with the
 * code the stub server recorded, after which the screen finishes, MainActivity starts and the user
 * is saved. The leanback feature is switched on first, so the device reports itself as a TV.
 */
package ru.solredex.lenta

import android.content.pm.PackageManager
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.solredex.stubs.AuthStubs
import ru.solredex.stubs.StubServers

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class TvAuthTest {
    private val env = LentaTestEnv()
    // Coroutines resume on the main looper as on a device, not on the IO thread (the resend's toast needs a
    // looper). One test only: with this dispatcher a second test in the class never gets idle.
    private val compose = createEmptyComposeRule(StandardTestDispatcher())

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(env).around(compose)

    @Test
    fun tvSignsInWithTheEmailCodeAfterAWrongOneResendAndChangeEmail() {
        shadowOf(env.app.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
        ActivityScenario.launch(TvAuthActivity::class.java).running { screen ->
            compose.input("tv@mail.example")
            compose.click("Отправить код", thenShows = "Изменить email")
            val code = StubServers.emailCodes["tv@mail.example"]!!
            // Picks a code that surely differs from the real one.
            compose.input(if (code == "000000") "111111" else "000000")
            compose.click("Войти", thenShows = "Неверный код")
            compose.onNodeWithText("Войти").assertIsNotEnabled() // the field was cleared
            compose.onNodeWithText("Отправить новый код").performClick()
            compose.waitForToast("Код отправлен повторно")
            compose.click("Изменить email", thenShows = "Отправить код")
            // Back on the email step, the field still holds the address.
            compose.onNode(hasSetTextAction()).assert(hasText("tv@mail.example"))

            compose.click("Отправить код", thenShows = "Изменить email")
            // The code is read again after this send rather than reused from before.
            compose.input(StubServers.emailCodes["tv@mail.example"]!!)
            compose.onNodeWithText("Войти").performClick()
            // Waits until the screen finishes after the right code.
            compose.waitUntil(10_000) { screen.isFinishing }
        }
        assertEquals(MainActivity::class.java.name, nextStarted().component?.className)
        // The saved user holds the stub's id for this email, the name tv and an empty third field.
        assertEquals(listOf(AuthStubs.userId("tv@mail.example"), "tv", ""), savedUser())
    }
}
