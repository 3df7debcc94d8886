/*
 * Drives the authors screen against the content stub. It covers the grid of authors with their
 * counts, opening an author's videos and returning, an HTTP error on an author page, and a tap
 * made while another author request is held open. Each step waits for text through the env helper,
 * and the exact API queries sent are checked once.
 */
package ru.solredex.lenta

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CountDownLatch

/** The authors, one author's videos, back to the list. */
@RunWith(RobolectricTestRunner::class)
class AuthorsTest {
    private val env = LentaTestEnv()
    private val compose = createAndroidComposeRule<AuthorsActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(env).around(compose)

    private fun waitForText(text: String) = env.waitForText(compose, text)

    /** The author's card (name, video count, views), the grid scrolled to it. */
    private fun card(name: String): SemanticsNodeInteraction {
        // The grid is lazy, so a card outside the visible area has no node until its scrollable
        // container scrolls to it.
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(name))
        return compose.onNodeWithText(name)
    }

    @Test
    fun authorsWithCountsTheirVideosBackAndAnError() {
        waitForText("Кухня Марины")
        card("Кухня Марины").assert(hasText("5 видео") and hasText("👁 103,2 тыс."))
        card("Игорь Столяров").assert(hasText("4 видео") and hasText("👁 35,7 тыс."))

        card("Кухня Марины").performClick()
        waitForText("Квас дома") // the newest of hers
        compose.onNode(hasText("Кухня Марины") and !hasClickAction()).assertExists() // the title, not a card's author
        compose.waitForIdle()
        // one page each: 5 authors, 5 videos (limit 20)
        assertEquals(listOf("action=authors&page=1&limit=20", "action=author&id=1&page=1&limit=20"), env.apiQueries())
        // System back on an author's page returns to the list and does not finish the activity.
        // The videos shown there must be gone afterwards.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        waitForText("Авторы") // the list's title
        compose.onNodeWithText("Квас дома").assertDoesNotExist()

        card("ТехноОбзор").performClick()
        waitForText("Роутер для дачи")
        compose.onNodeWithContentDescription("Назад к списку авторов").performClick()
        waitForText("Авторы")

        // From here the API answers 503, so the author page shows the error text. Its back button
        // still returns to the list, and back from the list then finishes the activity.
        env.failApi(503)
        card("Горы и тропы").performClick()
        waitForText("Ошибка: HTTP Error: 503")
        compose.onNodeWithContentDescription("Назад к списку авторов").performClick()
        compose.onNodeWithContentDescription("Назад в ленту").performClick()
        assertTrue(compose.activity.isFinishing)
    }

    /** An author tapped while another request still runs gets his videos once it ends. */
    @Test
    fun anAuthorTappedDuringARequestLoadsAfterIt() {
        waitForText("Кухня Марины")
        // The latch keeps the first author's request open on the stub until countDown, so the
        // second author is tapped while that request still runs.
        val held = CountDownLatch(1)
        env.holdApi("action=author&id=1&", held)
        card("Кухня Марины").performClick()
        // The test waits until the held request has reached the stub before going back. Otherwise
        // the second tap could come before the first request even starts.
        env.waitFor(compose) { env.apiQueries().last().startsWith("action=author&id=1&") }
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        card("ТехноОбзор").performClick()
        held.countDown()
        // Once the latch is released, the second author's videos must appear, not those of the
        // first.
        waitForText("Роутер для дачи")
    }
}
