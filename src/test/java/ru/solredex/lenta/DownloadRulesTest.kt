/*
 * Checks single download rules without the whole screen flow: how DownloadService names a saved
 * file and picks its stream, how DownloadActivity reacts to progress broadcasts, and how
 * deleteVideoFile, loadVideoList and formatFileSize behave. Every test works on files in lentaDir
 * and on the "DownloadedVideos" preferences, which map a video id to JSON holding video_path and
 * thumbnail_path. Services hands recorded start intents to DownloadService, and stop() after each
 * test destroys whatever service is left.
 */
package ru.solredex.lenta

import android.content.Intent
import android.os.Looper
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.solredex.lenta.Downloads.hls
import ru.solredex.lenta.Downloads.idleUntil
import ru.solredex.lenta.Downloads.lentaDir
import ru.solredex.lenta.Downloads.text

@RunWith(RobolectricTestRunner::class)
class DownloadRulesTest {
    @get:Rule val env = LentaTestEnv()
    private val app get() = env.app
    private val services = Downloads.Services(env.app)

    /**
     * Runs even when a test fails midway, so a live service controller never leaks into the next
     * test.
     */
    @After fun stop() = services.stop()

    /**
     * The content is the file's own name and the modification time is set on purpose, because the
     * list test's expected order depends on these times.
     */
    private fun file(name: String, modified: Long = 0) =
        File(lentaDir.apply { mkdirs() }, name).apply { writeText(name); setLastModified(modified) }

    /**
     * Writes the record shape the download leaves behind. commit() is synchronous, so the code
     * under test sees the record at once.
     */
    private fun save(key: String, video: File, thumb: String) = app.getSharedPreferences("DownloadedVideos", 0).edit()
        .putString(key, JSONObject().put("video_path", video.path).put("thumbnail_path", thumb).toString()).commit()

    @Test
    fun fileNameIsTheCleanedTitleAndTheQualityCapsTheFormat() {
        // Expected bytes when no HLS variant matches the quality: the stub's plain mp4.
        val mp4 = File("stubs/data/media/video.mp4").readBytes()
        // Worked case: "&", ":" and the double space are dropped, and the cleaned title stops at
        // 100 characters ("Cat dog " is 8 characters plus 92 z), followed by " [quality]".
        for ((title, quality, name) in listOf(
            Triple("Cat & dog:  " + "z".repeat(120), "480", "Cat dog " + "z".repeat(92) + " [480]"),
            Triple("Квас", "144", "Квас [144]"), // no variant that low
        )) {
            // Robolectric only records this start; services.run() then hands it to a
            // DownloadService.
            app.startService(Intent(app, DownloadService::class.java).setAction("START_DOWNLOAD").putExtra("video_id", "120")
                .putExtra("video_url", Downloads.STALKER).putExtra("video_title", title).putExtra("quality", quality))
            services.run()
            idleUntil(title) { lentaDir.list()?.any { it.endsWith(".mp4") } == true }
            // single() needs the folder to hold only this run's file, which is why the loop
            // deletes it at the end.
            val video = lentaDir.listFiles()!!.single()
            // After the name come an underscore, 8 digits, another underscore and 6 digits, the
            // download's time stamp.
            assertTrue(video.name, Regex(Regex.escape(name) + """_\d{8}_\d{6}\.mp4""").matches(video.name))
            // The 480 case yields both 480 segments joined; 144 yields the plain mp4.
            assertArrayEquals(if (quality == "480") hls(480) else mp4, video.readBytes())
            // Stopping here makes the next iteration build a fresh service.
            services.stop()
            video.delete()
        }
    }

    @Test
    fun errorsAndProgressCodesOnTheScreen() {
        env.signIn()
        // The stub does not know this id, so the download fails and the status shows 404.
        val screen = Downloads.openScreen(app, "101", "Борщ", "https://rutube.ru/video/${"0".repeat(32)}/") // unknown
        screen.findViewById<android.view.View>(R.id.btn_start_download).performClick()
        services.run()
        idleUntil("the error") { "404" in screen.text(R.id.download_status_text) }
        // Idling the main looper after the broadcast lets the screen's receiver run before the
        // assertions.
        fun send(progress: Int, id: String = "101") {
            app.sendBroadcast(Intent("DOWNLOAD_PROGRESS").setPackage(app.packageName).putExtra("progress", progress)
                .putExtra("status", "сбой").putExtra("video_id", id))
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Cases: -1 and -3 both show a cancel, while -2 and -4 show an error built from the
        // broadcast's status text.
        for ((code, shown) in listOf(-1 to "Загрузка отменена", -3 to "Загрузка отменена", -2 to "Ошибка: сбой", -4 to "Ошибка: сбой")) {
            send(40)
            send(-7)
            send(code, id = "102")
            // After -7 and a broadcast for another video id, the screen still shows 40% and the
            // plain status, so neither of them changed it.
            assertEquals("40%" to "сбой", screen.text(R.id.download_progress_text) to screen.text(R.id.download_status_text))
            send(code)
            assertEquals(shown, screen.text(R.id.download_status_text))
        }
    }

    @Test
    fun deleteVideoFileResults() {
        // This thumbnail sits in filesDir, outside lentaDir, so deletion must follow the saved
        // path.
        val thumb = File(app.filesDir, "a.jpg").apply { writeText("t") }
        val a = file("a.mp4").also { save("1", it, thumb.path) }
        save("2", file("b.mp4"), "")
        fun delete(video: File, thumb: String?) = runBlocking { deleteVideoFile(DownloadedVideo(video, thumb, "", 0, 0), app) }
        // Deleting "a" removes the video, its saved thumbnail and its preference entry, and "2"
        // stays.
        assertTrue(delete(a, thumb.path))
        assertFalse(a.exists() || thumb.exists())
        assertEquals(setOf("2"), app.getSharedPreferences("DownloadedVideos", 0).all.keys)
        val beside = file("c.jpg")
        // With a null thumbnail, the .jpg beside the video with the same base name is removed.
        assertTrue(delete(file("c.mp4"), null) && !beside.exists())
        // A thumbnail path that does not exist still counts as success, as long as the video is
        // deleted.
        assertTrue(delete(file("d.mp4"), "${lentaDir}/gone.jpg"))
        // A missing video file yields false.
        assertFalse(delete(File(lentaDir, "missing.mp4"), null))
    }

    @Test
    fun loadVideoListIsNewestFirstWithTheSavedThumbnailElseTheOneBeside() {
        assertEquals(emptyList<DownloadedVideo>(), runBlocking { loadVideoList(app) })
        save("1", file("a.mp4", 2_000), "${app.filesDir}/a.jpg")
        file("b.MKV", 4_000)
        save("3", file("c.webm", 3_000), "")
        file("d.mp4", 1_000)
        // These files are the newest, yet none of them is a listed video: stray .jpg files and a
        // .part download are skipped.
        listOf("b.jpg", "c.jpg", "x.jpg", "e.mp4.part").forEach { file(it, 5_000) }
        val list = runBlocking { loadVideoList(app) }
        // Titles are file names without their extension, newest first by modification time (4000,
        // 3000, 2000, 1000). The upper-case .MKV is still listed.
        assertEquals(listOf("b", "c", "a", "d"), list.map { it.title })
        // "a" keeps its saved path although that file was never made. "c" has an empty saved path
        // and falls back to c.jpg beside it. "d" has neither and gets null.
        assertEquals(listOf("$lentaDir/b.jpg", "$lentaDir/c.jpg", "${app.filesDir}/a.jpg", null), list.map { it.thumbnailPath })
    }

    @Test
    fun formatFileSizeUnits() {
        // formatFileSize is reached by reflection through the Kotlin file class of
        // DownloadedMoviesActivity.kt.
        val format = Class.forName("ru.solredex.lenta.DownloadedMoviesActivityKt")
            .getDeclaredMethod("formatFileSize", Long::class.javaPrimitiveType).apply { isAccessible = true }
        // 1023 stays in bytes. 1536 is 1.5 KB shown as "1 KB". 5,500,000 is about 5.2 MB shown as
        // "5 MB". 1,610,612,736 is exactly 1.5 × 1024³, shown with two decimals as "1.50 GB".
        assertEquals(listOf("1023 B", "1 KB", "5 MB", "1.50 GB"),
            listOf(1023L, 1536L, 5_500_000L, 1_610_612_736L).map { format.invoke(null, it) })
    }
}
