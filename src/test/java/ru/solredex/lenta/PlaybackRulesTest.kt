/*
 * Checks the rules playback depends on, in three Robolectric tests. The first covers how RutubeApi
 * pulls an id, a stream link and quality variants out of a URL or a play-options JSON. The second
 * covers which source PlayerActivity plays from its extras, and when it closes instead. The third
 * covers how pausing saves, restores or drops the position in the LentaHistory preferences. The
 * player tests launch PlayerActivity through PlayerScreen.playerFor and wait with waitFor, so
 * playback only moves while those helpers run the main looper.
 */
package ru.solredex.lenta

import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.media3.common.Player
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import ru.solredex.lenta.PlayerScreen.MEDIA
import ru.solredex.lenta.PlayerScreen.REMID
import ru.solredex.lenta.PlayerScreen.player
import ru.solredex.lenta.PlayerScreen.playerFor
import ru.solredex.lenta.PlayerScreen.waitFor
import ru.solredex.lenta.PlayerScreen.waitPlaying
import ru.solredex.stubs.StubServers

/** What playback rests on: RutubeApi's id, link and quality choice; the player's sources; savePosition. */
@RunWith(RobolectricTestRunner::class)
class PlaybackRulesTest {
    /**
     * Kotlin needs the getter target here so JUnit finds the rule as a public getter; env provides
     * the application used below.
     */
    @get:Rule
    val env = LentaTestEnv()

    @Test
    fun rutubeIdsLinksAndQualities() {
        val id = "af76abe8e534ab467927141ff758f755"
        // The path holds the 32-character id, two more hex characters and a query, yet the result
        // is only the first 32, so the id is cut at 32 characters rather than read up to the
        // slash.
        assertEquals(id, RutubeApi.extractVideoId("https://rutube.ru/video/${id}ff/?t=3"))
        // A 31-character id gives null, so fewer than 32 characters is not taken as an id.
        assertNull(RutubeApi.extractVideoId("https://rutube.ru/video/${id.take(31)}/"))

        // Builds the play-options shape RutubeApi reads: a video_balancer object holding an m3u8
        // link and a default link.
        fun options(m3u8: String, default: String) =
            JSONObject().put("video_balancer", JSONObject().put("m3u8", m3u8).put("default", default))
        // extractVideoUrl prefers m3u8, falls back to default when m3u8 is empty, and gives null
        // when both are empty.
        assertEquals("m.m3u8", RutubeApi.extractVideoUrl(options("m.m3u8", "d.mp4")))
        assertEquals("d.mp4", RutubeApi.extractVideoUrl(options("", "d.mp4")))
        assertNull(RutubeApi.extractVideoUrl(options("", "")))

        // The guids parameter lists three variants; b_1280x1000_ and c_1280x720_ both come out as
        // 720p and only the first, b, is kept, so the map holds 1080p then 720p.
        val sized = RutubeApi.getQualities(options("https://b.example/m.m3u8?guids=a_1920x1080_,b_1280x1000_,c_1280x720_&x=1", ""))
        assertEquals(listOf("1080p", "720p"), sized.keys.toList())
        // Each variant's URL is the master link with guids narrowed to that one entry, while other
        // parameters such as x=1 stay.
        assertEquals("https://b.example/m.m3u8?guids=b_1280x1000_&x=1", sized["720p"])
        // With no sized variants in guids, the map falls back to Авто for the m3u8 link and
        // Default for the default link.
        assertEquals(mapOf("Авто" to "m.m3u8", "Default" to "d.mp4"), RutubeApi.getQualities(options("m.m3u8", "d.mp4")))
        // A default equal to the m3u8 link is not listed a second time.
        assertEquals(setOf("Авто"), RutubeApi.getQualities(options("m.m3u8", "m.m3u8")).keys)
        // getBestQuality picks 1080p over 720p here and gives null for an empty map.
        assertEquals("1080p", RutubeApi.getBestQuality(sized))
        assertNull(RutubeApi.getBestQuality(emptyMap()))
    }

    /**
     * Covers three ways the player gets its source: VIDEO_URL with a non-Rutube source, a
     * video_path that takes over from the URL extras, and neither, which closes the screen.
     */
    @Test
    fun playerPlaysProgressiveOrLocalFileAndRefusesNoUrl() {
        val page = "https://media.videohub.example/media/121.mp4"
        // Walks the lifecycle to destroy, so this activity is torn down before the next one
        // starts.
        playerFor(page, source = "other", id = "121").apply { waitPlaying(page) }.pause().stop().destroy()
        // last() throws if the media host got no request, so this also proves the file was fetched
        // over HTTP.
        assertNull(StubServers.requests("media.videohub.example").last().header("Origin")) // no Rutube headers

        // The name is non-ASCII, so the check below compares against Uri.fromFile of this exact
        // path.
        val file = File(env.app.filesDir, "Фильм.mp4").apply { writeBytes(File("stubs/data/media/video.mp4").readBytes()) }
        // Cleared after the HTTP run above, so the emptiness check below covers only the
        // local-file run.
        StubServers.requests.clear()
        // Only video_path and video_title are set; there is no VIDEO_URL, VIDEO_ID or
        // VIDEO_SOURCE.
        val local = Robolectric.buildActivity(PlayerActivity::class.java, Intent(env.app, PlayerActivity::class.java)
            .putExtra("video_path", file.path).putExtra("video_title", "Фильм")).setup() // as DownloadedMovies sends
        local.waitPlaying(Uri.fromFile(file).toString())
        assertEquals(View.GONE, local.get().findViewById<View>(R.id.quality_button).visibility)
        // Pausing is the step that saves positions in the test below, so the history check follows
        // it.
        local.pause()
        assertTrue(StubServers.requests.isEmpty()) // no statistics
        // Mode 0 is MODE_PRIVATE; after the pause the history store holds no entry at all.
        assertTrue(env.app.getSharedPreferences("LentaHistory", 0).all.isEmpty())

        // a path that is gone: VIDEO_URL plays; no URL at all: the screen closes
        playerFor(page, extras = { putExtra("video_path", "/gone.mp4") }).waitPlaying(page)
        // An empty VIDEO_URL with no video_path makes the activity finish during setup, showing
        // the toast checked next.
        assertTrue(playerFor("").get().isFinishing)
        assertEquals("Ошибка: ссылка на видео отсутствует", ShadowToast.getTextOfLatestToast())
    }

    /**
     * The history key is REMID, the default VIDEO_ID of playerFor, and the saved value is the
     * position in milliseconds.
     */
    @Test
    fun positionIsSavedBetweenThresholdsAndRestored() {
        val url = "$MEDIA/long.mp4" // 20 s
        val history = env.app.getSharedPreferences("LentaHistory", 0)
        // Seeks, waits until the player is ready there, then pauses and resumes the activity so
        // the pause-time save runs at that position.
        fun ActivityController<PlayerActivity>.pausedAt(ms: Long) {
            player!!.seekTo(ms)
            waitFor("seek to $ms") { player!!.playbackState == Player.STATE_READY }
            pause().resume()
        }
        val first = playerFor(url).apply { waitPlaying(url) }
        first.pausedAt(1000) // 3 s or less: nothing saved
        assertFalse(history.contains(REMID))
        first.pausedAt(6000)
        // The range allows for playback that runs between the seek and the pause.
        assertTrue(history.getLong(REMID, 0) in 6000..6500)
        first.pause().stop().destroy()

        val again = playerFor(url).apply { waitPlaying(url) }
        // A new player for the same id starts at the saved position instead of zero.
        assertTrue(again.player!!.currentPosition >= 6000)
        again.pausedAt(2000) // the older entry stays
        assertTrue(history.getLong(REMID, 0) >= 6000)
        // 10500 ms into the 20 s video leaves 9500 ms, inside the last 10 s, so the entry is
        // removed rather than updated.
        again.pausedAt(10500) // within the last 10 s: dropped
        assertFalse(history.contains(REMID))
    }
}
