package ru.solredex.lenta

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FeedTest {
    private val env = LentaTestEnv()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(env).around(compose)

    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun firstPageOfNewThenTopSwitchesToPopular() {
        waitForText("Топ-10 фильмов ужасов 80-х")
        assertEquals("action=new&page=1&limit=20", env.apiQueries().first())
        compose.onNodeWithText("Топ").performClick()
        waitForText("Эльбрус: восхождение")
        assertEquals("action=popular&page=1&limit=20", env.apiQueries().last())
        compose.onNodeWithText("Новое").assertExists()
    }
}
