/*
 * Checks the Compose list in DownloadedMoviesActivity: the empty state, refresh, sizes, covers,
 * playing, deleting and sharing, plus the TV menu path. Files are written straight into lentaDir
 * with set modification times, sometimes alongside a saved record. The compose rule runs on a
 * StandardTestDispatcher, so coroutines started by a tap advance only with the test clock;
 * nextStarted steps that clock. env is the outer rule, so its setup wraps the compose rule's.
 */
package ru.solredex.lenta

import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import java.io.File
import kotlinx.coroutines.test.StandardTestDispatcher
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.*
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import ru.solredex.lenta.Downloads.lentaDir

@RunWith(RobolectricTestRunner::class)
class DownloadedMoviesTest {
    private val env = LentaTestEnv()
    @OptIn(ExperimentalTestApi::class) // effects resume on the test's thread, as on the device's main thread
    private val compose = createEmptyComposeRule(StandardTestDispatcher())

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(env).around(compose)

    private val saved get() = env.app.getSharedPreferences("DownloadedVideos", 0)
    /**
     * One small bitmap serves both as a saved JPEG cover and as a frame taken from a video.
     */
    private val image = Bitmap.createBitmap(32, 18, Bitmap.Config.ARGB_8888)

    /**
     * Writes size zero bytes, so the shown file size is exact.
     */
    private fun video(name: String, size: Int, modified: Long) =
        File(lentaDir.apply { mkdirs() }, "$name.mp4").apply { writeBytes(ByteArray(size)); setLastModified(modified) }

    /**
     * With present false, this waits for the matching nodes to disappear.
     */
    private fun waitFor(matcher: SemanticsMatcher, present: Boolean = true) =
        compose.waitUntil(10_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() == present }

    /** The next activity started; a tap's coroutines run as the test clock moves on. */
    private fun nextStarted(): Intent {
        // Allows up to 100 frames for the tap's coroutine to start an activity.
        repeat(100) {
            shadowOf(env.app).nextStartedActivity?.let { return it }
            compose.mainClock.advanceTimeByFrame()
            compose.waitForIdle()
        }
        error("no activity started")
    }

    /**
     * Playing means PlayerActivity is started with the file path in video_path.
     */
    private fun assertPlays(video: File) = nextStarted().let {
        assertEquals(PlayerActivity::class.java.name to video.path, it.component!!.className to it.getStringExtra("video_path"))
    }

    @Test
    fun listsPlaysSharesAndDeletesTheDownloads() {
        ActivityScenario.launch(DownloadedMoviesActivity::class.java)
        // Before any file exists, the screen shows its empty state.
        waitFor(hasText("📂 Нет скачанных видео"))
        // 2 MiB plus 7 bytes, so the list shows "2 MB".
        val newer = video("Борщ [720]_20240517_120000", 2 * 1024 * 1024 + 7, 2_000_000) // as DownloadService leaves it
        val thumb = File(lentaDir, "${newer.nameWithoutExtension}.jpg").apply { outputStream().use { image.compress(Bitmap.CompressFormat.JPEG, 90, it) } }
        saved.edit().putString("101", JSONObject().put("video_path", newer.path).put("thumbnail_path", thumb.path).toString()).commit()
        val older = video("Квас [best]_20240814_160000", 1536, 1_000_000)
        // "older" has no cover file; a frame registered for its path lets the cover come from the
        // video itself.
        ShadowMediaMetadataRetriever.addFrame(older.path, 1_000_000, image)

        // The files were written after launch, so the list is refreshed to pick them up.
        compose.onNodeWithContentDescription("Обновить").performClick()
        for (v in listOf(newer, older)) waitFor(hasContentDescription("Обложка ${v.nameWithoutExtension}"))
        compose.onNodeWithText("2 MB").assertExists()
        compose.onNodeWithText("1 KB").assertExists()
        compose.onNodeWithText(newer.nameWithoutExtension).performClick()
        assertPlays(newer)

        // The list is newest first, so the first delete button belongs to "newer".
        compose.onAllNodesWithContentDescription("Удалить").onFirst().performClick()
        compose.onNodeWithText("Удалить").performClick() // the dialog's
        waitFor(hasText(newer.nameWithoutExtension), present = false)
        // Deleting also removes the cover beside the video and the saved record.
        assertFalse(newer.exists() || thumb.exists() || saved.contains("101"))

        // Only "older" is left, so the one share button is its own.
        compose.onNodeWithContentDescription("Поделиться").performClick()
        val chooser = nextStarted()
        val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        // The file goes through the app's FileProvider as a content URI, with its name
        // URI-encoded.
        assertEquals(listOf(Intent.ACTION_CHOOSER, "video/mp4", "content://ru.solredex.lenta.fileprovider/lenta/" + Uri.encode(older.name)),
            listOf(chooser.action, share.type, share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java).toString()))
    }

    @Test
    fun tvMenuDialogPlaysAndDeletes() {
        // The TV feature switches each row to a menu dialog instead of separate buttons.
        shadowOf(env.app.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
        val video = video("Борщ [720]_20240517_120000", 10, 1_000_000)
        ActivityScenario.launch(DownloadedMoviesActivity::class.java)
        waitFor(hasText(video.nameWithoutExtension))
        fun menu(action: String) {
            compose.onNodeWithContentDescription("Меню").performClick()
            compose.onNodeWithText(action).performClick()
        }
        menu("Смотреть")
        assertPlays(video)
        menu("Удалить")
        // Two nodes read "Удалить"; the last one is the confirmation button.
        compose.onAllNodesWithText("Удалить").onLast().performClick() // the confirmation's
        waitFor(hasText("📂 Нет скачанных видео"))
        assertFalse(video.exists())
    }
}
