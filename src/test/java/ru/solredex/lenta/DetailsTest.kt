/*
 * Loads the first feed page, picks one video, calls openDetails and launches DetailsActivity from
 * the intent that call started, so the screen gets exactly the extras the app sends. It then
 * checks the shown texts, that the thumbnail is requested from the image stub, and the extras of
 * the download and player intents that its two buttons start.
 */
package ru.solredex.lenta

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import coil.Coil
import coil.annotation.ExperimentalCoilApi
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.solredex.stubs.ContentApi
import ru.solredex.stubs.StubServers

/** The details screen of a feed video, as openDetails opens it. */
@RunWith(RobolectricTestRunner::class)
class DetailsTest {
    private val env = LentaTestEnv()
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(env).around(compose)

    @OptIn(ExperimentalCoilApi::class)
    @Test
    fun showsWhatOpenDetailsSendsAndItsButtonsAct() {
        // Signing in lets the download button start DownloadActivity rather than a sign-in prompt.
        env.signIn()
        var feed = emptyList<VideoItem>()
        runBlocking { loadVideosFromApi(env.app, "new", 1, onResult = { list, _ -> feed = list }) }
        val video = feed.first { it.title == "Топ-10 фильмов ужасов 80-х" }
        openDetails(env.app, video)
        // the thumbnail is fetched, not taken from what Coil kept of an earlier test
        Coil.imageLoader(env.app).run { memoryCache?.clear(); diskCache?.clear() }
        ActivityScenario.launch<DetailsActivity>(shadowOf(env.app).nextStartedActivity).use {
            compose.onNodeWithText("Топ-10 фильмов ужасов 80-х").assertExists()
            compose.onNodeWithText("Ночной кинозал").assertExists()
            // The meta line joins duration, formatted views and date with bullets: 28:35, then 153
            // тыс. views, then 31.10.2024.
            compose.onNodeWithText("28:35 • 👁 153 тыс. • 31.10.2024").assertExists()
            compose.onNodeWithText("18+").assertExists()
            compose.onNodeWithText("Самые страшные фильмы десятилетия. Сцены насилия.").assertExists()
            // The fetch is observed on the image stub, which works only because Coil's memory and
            // disk caches were cleared above.
            env.waitFor(compose) { StubServers.requests(ContentApi.IMAGE_HOST).any { it.path == "/thumb/121.png" } }

            compose.onNodeWithText("Скачать").performClick()
            val download = env.nextStarted(compose)
            assertEquals(DownloadActivity::class.java.name, download.component?.className)
            assertEquals(
                listOf("121", video.title, "https://media.videohub.example/watch/121", "https://img.videohub.example/thumb/121.png"),
                listOf("VIDEO_ID", "VIDEO_TITLE", "VIDEO_URL", "THUMB_URL").map { download.getStringExtra(it) }
            )
            compose.onNodeWithText("Воспроизвести").performClick()
            val player = env.nextStarted(compose)
            assertEquals(PlayerActivity::class.java.name, player.component?.className)
            // The player gets a media .mp4 URL with the source "ytdlp", while the download intent
            // above got the watch page URL.
            assertEquals(
                listOf("121", "https://media.videohub.example/media/121.mp4", video.description, "ytdlp"),
                listOf("VIDEO_ID", "VIDEO_URL", "VIDEO_DESC", "VIDEO_SOURCE").map { player.getStringExtra(it) }
            )
        }
    }
}
