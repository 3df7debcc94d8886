/*
 * Checks sign-in failure texts, input checks and parsing of sparse replies against stub auth
 * servers, and holds helpers shared by the account tests. The env rule wraps an empty compose
 * rule, so each test launches its own activity with ActivityScenario and finds nodes in it.
 * Results are read back from LentaPrefs through savedUser, where an id of -1 means no user was
 * stored. One test replaces the stub handlers, so an @After hook mounts the default auth stubs
 * again for the tests that follow.
 */
package ru.solredex.lenta

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import ru.solredex.stubs.AuthStubs
import ru.solredex.stubs.StubServers
import ru.solredex.stubs.device.DeviceSetup
import ru.solredex.stubs.device.GoogleAccount
import ru.solredex.stubs.respondJson

@RunWith(RobolectricTestRunner::class)
class AuthRulesTest {
    private val env = LentaTestEnv()
    private val compose = createEmptyComposeRule()

    /**
     * RuleChain makes env the outer rule, so its setup runs before the compose rule starts and its
     * teardown runs after compose ends.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(env).around(compose)

    @After
    fun remountAuthStubs() = AuthStubs.mount()

    @Test
    fun googleSignInFailureTexts() {
        // Without the Play services package, the Google button starts disabled and a toast asks
        // for an update. The scenario is closed before the package is installed, so later launches
        // start fresh.
        shadowOf(env.app.packageManager).removePackage("com.google.android.gms")
        ActivityScenario.launch(LoginActivity::class.java).use {
            compose.onNodeWithText("Войти через Google").assertIsNotEnabled()
            assertEquals("Обновите Google Play Services", ShadowToast.getTextOfLatestToast())
        }
        DeviceSetup.installGooglePlay(env.app)
        val failures = listOf(
            null to "Добавьте Google аккаунт в настройках", // no account on the device
            GoogleAccount.TEST.copy(sub = "") to "Ошибка авторизации", // the server refuses the token
        )
        // Each case registers its account with the credential provider, taps the button, waits for
        // the expected toast and checks that the login screen stays open.
        for ((account, text) in failures) {
            DeviceSetup.registerCredentialProvider(env.app, account)
            ActivityScenario.launch(LoginActivity::class.java).use { scenario ->
                compose.onNodeWithText("Войти через Google").performClick()
                compose.waitForToast(text)
                scenario.onActivity { assertEquals(false, it.isFinishing) }
            }
        }
        // Neither failure may store a user, so the saved id keeps its -1 default.
        assertEquals(-1, savedUser()[0])
    }

    @Test
    fun emailAndCodeChecks() = ActivityScenario.launch(EmailAuthActivity::class.java).use {
        // An address without "@" fails the app's own check, which is why the email stub must see
        // no request at all.
        compose.input("anna.mail.example")
        compose.click("Получить код", thenShows = "Введите корректный email")
        assertEquals(0, StubServers.requests(AuthStubs.EMAIL_HOST).size)
        compose.input("anna@mail") // passes the app's check, the server refuses it
        compose.click("Получить код", thenShows = "Некорректный email")

        compose.input("anna@mail.example")
        compose.click("Получить код", thenShows = "Код из письма")
        compose.input("12a")
        compose.onNodeWithText("Войти").assertIsNotEnabled() // six digits only
        // The stub keeps the code it mailed to each address. Entering any other six digits makes
        // "Неверный код" certain, whatever code was issued.
        val code = StubServers.emailCodes["anna@mail.example"]!!
        compose.input(if (code == "000000") "111111" else "000000")
        compose.click("Войти", thenShows = "Неверный код")
        compose.onNodeWithText("Войти").assertIsNotEnabled() // the field was cleared
        assertEquals(-1, savedUser()[0])
    }

    @Test
    fun repliesWithoutFieldsFallBackToDefaults() {
        // The handlers read reply at each request, so reassigning it between steps changes the
        // next answer without remounting the stubs.
        var reply = """{"success":false}"""
        for (host in listOf(AuthStubs.GOOGLE_HOST, AuthStubs.EMAIL_HOST)) {
            StubServers.handle(host) { ex -> ex.requestBody.readBytes(); respondJson(ex, 200, JSONObject(reply)) }
        }
        ActivityScenario.launch(EmailAuthActivity::class.java).use {
            compose.input("anna@mail.example")
            compose.click("Получить код", thenShows = "Ошибка сервера")
            reply = """{"success":true}"""
            compose.click("Получить код", thenShows = "Код из письма")
            reply = """{"success":true,"user_id":5}"""
            compose.input("123456")
            compose.onNodeWithText("Войти").performClick()
            // A reply carrying only user_id saves empty strings for name and avatar, not null.
            compose.waitUntil(10_000) { savedUser() == listOf(5, "", "") }
        }
        reply = """{"success":true,"user_id":9}"""
        ActivityScenario.launch(LoginActivity::class.java).use {
            compose.onNodeWithText("Войти через Google").performClick()
            // The Google reply has no name, so the app falls back to "Пользователь", shows it in
            // the toast and saves it.
            compose.waitForToast("Вход выполнен: Пользователь")
            assertEquals(listOf(9, "Пользователь", ""), savedUser())
        }
    }
}

// Helpers of the account tests (LoginTest, EmailAuthTest, TvAuthTest, ProfileTest, AuthRulesTest).

internal fun ComposeTestRule.waitForText(text: String) =
    waitUntil(10_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

/**
 * Taps the node, then waits up to 10 seconds for the expected text; waitUntil fails the test on
 * timeout.
 */
internal fun ComposeTestRule.click(text: String, thenShows: String) {
    onNodeWithText(text).performClick()
    waitForText(thenShows)
}

/**
 * waitForIdle runs inside the condition, so pending main-thread work can post its toast before the
 * latest toast text is compared.
 */
internal fun ComposeTestRule.waitForToast(text: String) =
    waitUntil(10_000) { waitForIdle(); ShadowToast.getTextOfLatestToast() == text }

/** Replaces the text of the screen's one text field. */
internal fun ComposeTestRule.input(text: String) =
    onNode(hasSetTextAction()).run { performTextClearance(); performTextInput(text) }

/** Runs [block] on the started screen, then closes it (a screen left open keeps later tests from getting idle). */
internal fun <T : Activity> ActivityScenario<T>.running(block: (T) -> Unit) = use {
    // onActivity runs its block synchronously on the main thread, so screen is set before block
    // runs. The use wrapper then closes the scenario.
    lateinit var screen: T
    onActivity { screen = it }
    block(screen)
}

/**
 * Pops the next intent the application started, or null when none is pending.
 */
internal fun nextStarted(): Intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

/** The user saved in LentaPrefs: id, name, avatar. */
internal fun savedUser(): List<Any?> = RuntimeEnvironment.getApplication().getSharedPreferences("LentaPrefs", 0)
    .run { listOf(getInt("user_id", -1), getString("user_name", null), getString("user_avatar", null)) }
