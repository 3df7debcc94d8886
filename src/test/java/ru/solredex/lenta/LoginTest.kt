package ru.solredex.lenta

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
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
        val posted = StubServers.requests(AuthStubs.GOOGLE_HOST).single()
        assertTrue(posted.bodyText().startsWith("id_token="))
        val prefs = env.app.getSharedPreferences("LentaPrefs", 0)
        assertEquals(AuthStubs.userId(account.email), prefs.getInt("user_id", -1))
        assertEquals(account.name, prefs.getString("user_name", null))
        assertEquals(account.picture, prefs.getString("user_avatar", null))
        assertEquals("Вход выполнен: ${account.name}", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun emailOpensItsScreenAndSkipCloses() {
        compose.onNodeWithText("Войти по email").performClick()
        assertEquals(EmailAuthActivity::class.java.name, shadowOf(env.app).nextStartedActivity.component?.className)
        compose.onNodeWithText("Без авторизации").performClick()
        assertTrue(compose.activity.isFinishing)
    }
}
