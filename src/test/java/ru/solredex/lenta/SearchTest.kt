/*
 * Runs SearchActivity against the stub API with Compose tests. It types and submits queries, reads
 * which search requests went out, and pages through results by scrolling. It also checks a result
 * card's menu actions, each through the intent it starts or the toast it shows. env records the
 * API query strings and the started intents that the assertions compare.
 */
package ru.solredex.lenta

import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Search, its pages and its result cards. */
@RunWith(RobolectricTestRunner::class)
class SearchTest {
    private val env = LentaTestEnv()
    private val compose = createAndroidComposeRule<SearchActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(env).around(compose)

    private fun waitForText(text: String) = env.waitForText(compose, text)

    /**
     * Replaces the field's whole text and submits it with the IME action, which starts the search.
     */
    private fun search(query: String) = compose.onNode(hasSetTextAction()).run {
        performTextReplacement(query)
        performImeAction()
    }

    /** Scrolls the results to item [index]; false while there is no such item. */
    private fun scrollTo(index: Int) = runCatching { compose.onNode(hasScrollToIndexAction()).performScrollToIndex(index) }.isSuccess

    /** Picks [item] in the first result card's menu. */
    private fun menu(item: String) {
        // Always the first card's menu: index 0 among the nodes described Меню.
        compose.onAllNodesWithContentDescription("Меню")[0].performClick()
        compose.onNodeWithText(item).performClick()
    }

    @Test
    fun queryShowsResultsPagesMoreAndItsCardsAct() {
        env.signIn()
        // A query of spaces only sends no request.
        search("   ")
        compose.waitForIdle()
        assertEquals(emptyList<String>(), env.apiQueries())

        // "с" (Cyrillic) is in 22 of the 24 videos: title, author or description
        search("с")
        waitForText("Топ-10 фильмов ужасов 80-х")
        // The query goes out UTF-8 percent-encoded, page 1, 20 per page.
        assertEquals(listOf("action=search&q=%D1%81&page=1&limit=20"), env.apiQueries())

        menu("Подробнее")
        val details = env.nextStarted(compose)
        assertEquals(DetailsActivity::class.java.name, details.component?.className)
        assertEquals("Топ-10 фильмов ужасов 80-х", details.getStringExtra("VIDEO_TITLE"))
        menu("Скачать")
        val download = env.nextStarted(compose)
        assertEquals(DownloadActivity::class.java.name, download.component?.className)
        assertEquals("121", download.getStringExtra("VIDEO_ID"))
        menu("Воспроизвести")
        // Play first shows Загрузка..., then the player starts.
        assertEquals("Загрузка...", ShadowToast.getTextOfLatestToast())
        val player = env.nextStarted(compose)
        assertEquals(PlayerActivity::class.java.name, player.component?.className)
        assertEquals("https://media.videohub.example/media/121.mp4", player.getStringExtra("VIDEO_URL"))

        // Item 19 is the last of the first page of 20; items 20 and 21 exist only once page 2 has
        // arrived.
        scrollTo(19)
        compose.waitUntil(10_000) { scrollTo(21) }
        compose.onNodeWithText("Эльбрус: восхождение").assertExists()
        assertEquals("action=search&q=%D1%81&page=2&limit=20", env.apiQueries().last())

        // A query with no match shows the empty-state text and asks for page 1 again.
        search("зебра")
        waitForText("Ничего не найдено")
        assertEquals("action=search&q=%D0%B7%D0%B5%D0%B1%D1%80%D0%B0&page=1&limit=20", env.apiQueries().last())
    }
}
