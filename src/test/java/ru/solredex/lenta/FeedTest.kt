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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import ru.solredex.stubs.ContentApi
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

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
        env.failApi(503)
        scrollTo(19)
        env.waitFor(compose) { ShadowToast.getTextOfLatestToast() == "Ошибка: HTTP Error: 503" }
        ShadowToast.reset()
        ContentApi.mount()
        scrollTo(0)
        compose.waitForIdle()
        // the failed page 2 is asked for again; 24 videos: page 2 brings the last 4, the oldest last
        scrollTo(19)
        compose.waitUntil(10_000) { scrollTo(23) }
        compose.onNodeWithText("Эльбрус: восхождение").assertExists()
        // back up and down to the end again: page 2 of 2 was the last
        scrollTo(0)
        compose.waitForIdle()
        scrollTo(23)
        compose.waitForIdle()
        compose.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).assertCountEquals(0)
        assertEquals(listOf("action=new&page=1&limit=20") + List(2) { "action=new&page=2&limit=20" }, env.apiQueries())

        env.failApi(503)
        compose.onNodeWithText("Топ").performClick()
        env.waitFor(compose) { ShadowToast.getTextOfLatestToast() == "Ошибка: HTTP Error: 503" }
    }

    /** A switch while the other category still loads: the new one loads, the old one's reply is dropped. */
    @Test
    fun aSwitchDuringALoadShowsTheNewCategory() {
        waitForText("Топ-10 фильмов ужасов 80-х")
        val held = CountDownLatch(1)
        val answered = env.holdApi("action=popular", held)
        compose.onNodeWithText("Топ").performClick()
        env.waitFor(compose) { env.apiQueries().last().startsWith("action=popular") }
        compose.onNodeWithText("Новое").performClick()
        env.waitFor(compose) { env.apiQueries().last().startsWith("action=new") }
        held.countDown()
        answered.await(10, TimeUnit.SECONDS)
        compose.waitForIdle()
        compose.onNodeWithText("Топ-10 фильмов ужасов 80-х").assertExists()
        compose.onNodeWithText("Эльбрус: восхождение").assertDoesNotExist() // popular's first
    }

    /** On a screen that shows a whole page, each page that arrives asks for the next, to the last. */
    @Test
    @Config(qualifiers = "w1000dp-h2000dp")
    fun pagesThatLeaveTheEndInViewLoadTheNext() {
        waitForText("Топ-10 фильмов ужасов 80-х")
        ContentApi.pageSize = 10 // 24 videos: 3 pages
        compose.onNodeWithText("Топ").performClick()
        env.waitFor(compose) { env.apiQueries().last() == "action=popular&page=3&limit=20" }
    }
}
