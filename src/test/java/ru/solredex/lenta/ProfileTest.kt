/*
 * Checks ProfileActivity with Compose tests on real activity scenarios. It covers opening the
 * profile from the feed's profile button, and showing the name with an initial or an avatar. It
 * covers the buttons that start other screens or a browser, and logging out, after which the feed
 * shows its login button again. createEmptyComposeRule launches nothing itself, so each test
 * starts its activities with ActivityScenario after env.signIn has stored a user.
 */
package ru.solredex.lenta

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.*
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    private val env = LentaTestEnv()
    private val compose = createEmptyComposeRule()

    /**
     * env is the outer rule, so the signed-in state it sets up exists before any scenario starts.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(env).around(compose)

    @Test
    fun profileFromTheFeedThenLogoutShowsLoginAgain() {
        env.signIn(name = "анна")
        ActivityScenario.launch(MainActivity::class.java).use { feed ->
            compose.onNodeWithContentDescription("Профиль").performClick()
            // The profile is launched with the intent the feed's click recorded, so it starts as
            // the app would start it.
            ActivityScenario.launch<ProfileActivity>(nextStarted()).running { profile ->
                feed.moveToState(Lifecycle.State.STARTED) // paused under the profile (stopped, it would not lay out)
                compose.onNodeWithText("анна").assertExists()
                compose.onNodeWithText("А").assertExists() // no avatar: the initial
                compose.onNodeWithText("📥 Скачанные видео").performClick()
                assertEquals(DownloadedMoviesActivity::class.java.name, nextStarted().component?.className)
                compose.onNodeWithText("📱 Наши приложения").performClick()
                // The apps button opens the catalog link with ACTION_VIEW.
                assertEquals(Intent.ACTION_VIEW to "https://apps.example/catalog", nextStarted().run { action to dataString })
                // a device with no browser: a toast, not a crash
                shadowOf(env.app).checkActivities(true)
                // With activity checks on, nothing resolves the view intent and the start throws;
                // the screen shows a toast instead.
                compose.onNodeWithText("📱 Наши приложения").performClick()
                assertEquals("Ошибка запуска", ShadowToast.getTextOfLatestToast())
                // Checks are turned off again, so later starts are only recorded.
                shadowOf(env.app).checkActivities(false)

                compose.onNodeWithText("🚪 Выйти из аккаунта").performClick()
                assertTrue(profile.isFinishing)
                // Logging out clears the saved user to -1 and two nulls.
                assertEquals(listOf(-1, null, null), savedUser())
            }
            // Back at RESUMED, the feed shows Войти for the logged-out state.
            feed.moveToState(Lifecycle.State.RESUMED)
            compose.onNodeWithText("Войти").assertExists()
        }
    }

    @Test
    fun savedAvatarReplacesTheInitial() {
        // With an avatar URL saved, the image with content description Avatar takes the initial's
        // place.
        env.signIn(name = "анна", avatar = "https://media.videohub.example/avatars/anna.png")
        ActivityScenario.launch(ProfileActivity::class.java).use {
            compose.onNodeWithContentDescription("Avatar").assertExists()
            compose.onNodeWithText("А").assertDoesNotExist()
        }
    }
}
