/*
 * Drives MainActivity's feed with Compose tests and checks what playVideo does with a card. For a
 * Rutube card and for an extractor card, it checks the extras put on the PlayerActivity intent. It
 * also checks which toast shows when getting a link fails. Taps are read back from Robolectric's
 * record of started activities, so no player actually runs here. The failure test calls playVideo
 * directly on the UI thread and counts the stub servers' requests to see which failures reach the
 * network.
 */
package ru.solredex.lenta

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import kotlinx.coroutines.MainScope
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import ru.solredex.lenta.PlayerScreen.waitFor
import ru.solredex.stubs.StubServers

/** A feed card plays through Rutube's play options or through the extractor. */
@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    private val env = LentaTestEnv()
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * env is the outer rule, so its setup is done before MainActivity launches and its teardown
     * runs after the activity is gone.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(env).around(compose)

    /**
     * Title of an extractor-sourced card; its appearance also shows that the feed has loaded.
     */
    private val first = "Топ-10 фильмов ужасов 80-х"

    /**
     * Scrolls the feed to the card, clicks it and waits for a started activity;
     * nextStartedActivity consumes that record, so each call sees only its own tap. associateWith
     * keeps key order, so the values come out as id, URL, source.
     */
    private fun tap(title: String): Map<String, String?> {
        compose.onNode(hasScrollAction()).performScrollToNode(hasText(title))
        compose.onNodeWithText(title).performClick()
        waitFor("player") { shadowOf(env.app).peekNextStartedActivity() != null }
        val intent = shadowOf(env.app).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, intent.component?.className)
        return listOf("VIDEO_ID", "VIDEO_URL", "VIDEO_SOURCE").associateWith { intent.getStringExtra(it) }
    }

    @Test
    fun tappedCardsOpenThePlayerThroughRutubeOrTheExtractor() {
        // Waits up to 10 s for the feed before any tap.
        compose.waitUntil(10_000) { compose.onAllNodesWithText(first).fetchSemanticsNodes().isNotEmpty() }
        val remid = "14ab4f224af196928a63fe1710301baf"
        // The Rutube card's URL is the HLS master under rutube.ru/media, built from its id.
        assertEquals(listOf(remid, "https://rutube.ru/media/$remid/hls/master.m3u8", "rutube"), tap("Роутер для дачи").values.toList())
        assertEquals(listOf("121", "https://media.videohub.example/media/121.mp4", "ytdlp"), tap(first).values.toList())
    }

    @Test
    fun failuresShowTheirToasts() {
        val scope = MainScope()
        // Resets recorded toasts, runs playVideo on the UI thread and returns the latest toast
        // once a second one has shown.
        fun toast(id: String, url: String): String {
            ShadowToast.reset()
            compose.runOnUiThread { playVideo(compose.activity, VideoItem(id, "T", url, "", "A", "", 60, 1, "", false), scope) }
            waitFor("toast") { ShadowToast.shownToastCount() > 1 } // after "Загрузка..."
            return ShadowToast.getTextOfLatestToast()
        }
        val unknown = "https://rutube.ru/video/${"0".repeat(32)}/"
        // Rutube: an id the play options don't know (404), an id that is not 32 hex (not sent)
        assertEquals("Не удалось получить данные видео", toast("0".repeat(32), unknown))
        assertEquals("Не удалось получить данные видео", toast("109", unknown))
        // Only the 32-character id reached the play-options endpoint; the id 109 failed before any
        // request yet gave the same toast.
        assertEquals(1, StubServers.requests("rutube.ru").count { "/api/play/options/" in it.path })
        // extractor: a page answering 404 raises; a page with no video gives None
        assertEquals("Ошибка запуска плеера", toast("1", "https://media.videohub.example/nothing"))
        assertEquals("Не удалось получить ссылку на видео", toast("2", "https://img.videohub.example/thumb/101.png"))
        // None of the four failures started the player.
        assertNull(shadowOf(env.app).peekNextStartedActivity())
    }
}
