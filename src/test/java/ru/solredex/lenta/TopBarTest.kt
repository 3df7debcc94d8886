/*
 * Clicks each top-bar control on MainActivity and checks which activity it starts. It then shows
 * that a user saved while the feed was away replaces the login button with the profile button once
 * the feed resumes.
 */
package ru.solredex.lenta

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TopBarTest {
    private val env = LentaTestEnv()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(env).around(compose)

    /**
     * Consumes the next started activity and returns its class name, or null if none started.
     */
    private fun started() = shadowOf(env.app).nextStartedActivity?.component?.className

    @Test
    fun eachButtonStartsItsScreen() {
        compose.onNodeWithText("Авторы").performClick()
        assertEquals(AuthorsActivity::class.java.name, started())
        compose.onNodeWithContentDescription("Поиск").performClick()
        assertEquals(SearchActivity::class.java.name, started())
        compose.onNodeWithText("Войти").performClick()
        assertEquals(LoginActivity::class.java.name, started())

        // a user saved on another screen shows on resume as the profile button
        env.signIn()
        // Dropping to STARTED and back runs onPause then onResume without stopping the activity.
        compose.activityRule.scenario.moveToState(androidx.lifecycle.Lifecycle.State.STARTED)
        compose.activityRule.scenario.moveToState(androidx.lifecycle.Lifecycle.State.RESUMED)
        compose.onNodeWithContentDescription("Профиль").performClick()
        assertEquals(ProfileActivity::class.java.name, started())
        compose.onNodeWithText("Войти").assertDoesNotExist()
    }
}
