package ru.solredex.lenta

import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class FeedTest {
    private val env = LentaTestEnv()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(env).around(compose)

    private fun waitForText(text: String) = env.waitForText(compose, text)

    @Test
    fun firstPageOfNewThenTopSwitchesToPopular() {
        waitForText("Топ-10 фильмов ужасов 80-х")
        assertEquals("action=new&page=1&limit=20", env.apiQueries().first())
        compose.onNodeWithText("Топ").performClick()
        waitForText("Эльбрус: восхождение")
        assertEquals("action=popular&page=1&limit=20", env.apiQueries().last())
        compose.onNodeWithText("Новое").assertExists()
    }

    /** Scrolls the feed's grid to item [index]; false while it has no such item. */
    private fun scrollTo(index: Int) = runCatching { compose.onNode(hasScrollToIndexAction()).performScrollToIndex(index) }.isSuccess

    @Test
    fun nearTheEndLoadsPage2UntilTheLastThenAnErrorToasts() {
        waitForText("Топ-10 фильмов ужасов 80-х")
        scrollTo(19)
        // 24 videos: page 2 brings the last 4, the oldest last
        compose.waitUntil(10_000) { scrollTo(23) }
        compose.onNodeWithText("Эльбрус: восхождение").assertExists()
        // back up and down to the end again: page 2 of 2 was the last
        scrollTo(0)
        compose.waitForIdle()
        scrollTo(23)
        compose.waitForIdle()
        compose.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).assertCountEquals(0)
        assertEquals(listOf("action=new&page=1&limit=20", "action=new&page=2&limit=20"), env.apiQueries())

        env.failApi(503)
        compose.onNodeWithText("Топ").performClick()
        env.waitFor(compose) { ShadowToast.getTextOfLatestToast() == "Ошибка: HTTP Error: 503" }
    }
}
