/*
 * Holds PlayerScreen, the shared helpers that launch PlayerActivity with the app's extras and wait
 * on playback. It also holds PlayerTest, which checks a Rutube HLS run with its headers,
 * statistics ping and speed menu, the quality dialog's switching and fallback, and the layout per
 * orientation. Every wait goes through waitFor, which advances the main looper's clock in steps,
 * because playback only moves while that looper runs. Requests are read back from StubServers,
 * filtered by host and path.
 */
package ru.solredex.lenta

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import com.android.internal.view.menu.MenuItemImpl
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import ru.solredex.lenta.PlayerScreen.MEDIA
import ru.solredex.lenta.PlayerScreen.REMID
import ru.solredex.lenta.PlayerScreen.player
import ru.solredex.lenta.PlayerScreen.playerFor
import ru.solredex.lenta.PlayerScreen.waitFor
import ru.solredex.lenta.PlayerScreen.waitPlaying
import ru.solredex.stubs.StubServers
import ru.solredex.stubs.rutube.RutubeStub

/** Helpers of the playback tests (PlayerTest, PlaybackTest, PlaybackRulesTest). */
object PlayerScreen {
    /**
     * The Rutube stub's test video id, used as the default VIDEO_ID and as the history key.
     */
    const val REMID = RutubeStub.TEST_ID
    const val MEDIA = "https://rutube.ru/media/$REMID"

    /** PlayerActivity with the extras openPlayer sends. */
    fun playerFor(url: String, source: String = "rutube", id: String = REMID, extras: Intent.() -> Unit = {}) =
        Robolectric.buildActivity(PlayerActivity::class.java, Intent(RuntimeEnvironment.getApplication(), PlayerActivity::class.java)
            .putExtra("VIDEO_ID", id).putExtra("VIDEO_URL", url).putExtra("VIDEO_SOURCE", source)
            .apply(extras)).setup()

    /**
     * The Player set on the activity's PlayerView, or null while none is attached.
     */
    val ActivityController<PlayerActivity>.player: Player? get() = get().findViewById<PlayerView>(R.id.player_view).player

    /** Runs the main looper (playback follows its clock) until [done]. */
    fun waitFor(what: String, done: () -> Boolean) {
        // A 20 s wall-clock deadline per wait; running past it fails the test with the given
        // label.
        val deadline = System.currentTimeMillis() + 20_000
        while (!done()) {
            assertTrue("timed out: $what", System.currentTimeMillis() < deadline)
            // Each round moves the looper clock 100 ms and runs what is due, then sleeps 10 ms of
            // real time so work on other threads can advance.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
    }

    fun ActivityController<PlayerActivity>.waitPlaying(uri: String) = waitFor("playing $uri") {
        // True only when a player exists and is playing, and its current item's URI string equals
        // uri exactly; a null player gives false.
        player?.let { it.isPlaying && it.currentMediaItem?.localConfiguration?.uri.toString() == uri } == true
    }
}

/** PlayerActivity and its controls. */
@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    @get:Rule
    val env = LentaTestEnv()

    /**
     * The last rutube.ru request for that path under /media/REMID; last() throws if there was
     * none.
     */
    private fun rutube(path: String) = StubServers.requests("rutube.ru").last { it.path == "/media/$REMID/$path" }

    @Test
    fun playsRutubeHlsWithItsHeadersStatisticsAndSpeedMenu() {
        val screen = playerFor("$MEDIA/hls/master.m3u8")
        screen.waitPlaying("$MEDIA/hls/master.m3u8")
        assertEquals("https://rutube.ru", rutube("hls/master.m3u8").header("Origin"))
        waitFor("ping") { StubServers.requests("api.lenta-stats.example").isNotEmpty() }
        // single() requires exactly one statistics ping for the whole run.
        val ping = StubServers.requests("api.lenta-stats.example").single()
        assertEquals("action=video&id=$REMID", ping.uri.substringAfter('?'))
        // Expected header values in the Robolectric environment: platform, app version, build
        // model and an unknown device id.
        assertEquals(listOf("Android", "1.0", android.os.Build.MODEL, "unknown"),
            listOf("X-Platform", "X-App-Version", "X-Device-Model", "X-Device-ID").map { ping.header(it) })

        val speed = screen.get().findViewById<Button>(R.id.speed_button)
        speed.performClick()
        (ShadowPopupMenu.getLatestPopupMenu().menu.getItem(4) as MenuItemImpl).invoke()
        assertEquals("1.5x" to 1.5f, speed.text to screen.player!!.playbackParameters.speed)

        // away (stopped) and back: it plays again
        screen.pause().stop()
        // restart() runs onRestart and onStart, and resume then brings the activity back to the
        // foreground.
        screen.restart().resume()
        screen.waitPlaying("$MEDIA/hls/master.m3u8")
    }

    @Test
    fun qualityDialogSwitchesVariantAndBackToAutoAndFallsBack() {
        val screen = playerFor("$MEDIA/video.mp4") // Rutube's progressive link: Авто goes through RutubeApi
        screen.waitPlaying("$MEDIA/video.mp4")
        val quality = screen.get().findViewById<Button>(R.id.quality_button)
        // Opens the quality dialog, clicks the item at that index, and waits until that URI plays.
        fun choose(item: Int, uri: String) {
            quality.performClick()
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item)
            screen.waitPlaying(uri)
        }
        choose(2, "$MEDIA/hls/720/index.m3u8") // 720p through the extractor, then source "ytdlp"
        // The 720p request still carries Rutube's Origin header after the switch.
        assertEquals("720p" to "https://rutube.ru", quality.text to rutube("hls/720/index.m3u8").header("Origin"))
        choose(0, "$MEDIA/hls/master.m3u8")
        assertEquals("Авто", quality.text)
        // Marks a position to check after the failed switch below.
        screen.player!!.seekTo(1000)
        choose(5, "$MEDIA/hls/master.m3u8") // 240p: the master has none
        assertTrue(ShadowToast.showedToast("❌ Не удалось загрузить 240p"))
        // After the failure the label returns to Авто and the master plays again.
        assertEquals("Авто", quality.text)
        assertTrue(screen.player!!.currentPosition >= 1000) // the fallback goes on from where it was
    }

    @Test
    fun layoutFollowsOrientation() {
        val screen = playerFor("$MEDIA/video.mp4")
        val playerView = screen.get().findViewById<PlayerView>(R.id.player_view)
        val details = screen.get().findViewById<View>(R.id.details_scroll)
        // In portrait the player is 250 dp tall, converted to pixels with the display density and
        // truncated, and the details are shown.
        assertEquals((250 * screen.get().resources.displayMetrics.density).toInt() to View.VISIBLE,
            playerView.layoutParams.height to details.visibility)
        // Switches to landscape qualifiers and delivers the change; the views fetched above are
        // read again, so they must be updated in place.
        RuntimeEnvironment.setQualifiers("+land")
        screen.configurationChange()
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT to View.GONE, playerView.layoutParams.height to details.visibility)
    }
}
