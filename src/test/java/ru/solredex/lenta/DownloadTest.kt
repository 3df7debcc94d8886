/*
 * Drives a full download from DownloadActivity through DownloadService against the stub video
 * host. The second 720p segment is held back, so progress stops at 50% while a repeat request, a
 * competing download and a cancel are checked. The test then downloads again to completion and
 * checks the file, its thumbnail, the saved record and the "already downloaded" dialog. The
 * Downloads helpers are shared with DownloadRulesTest: Services stands in for the system by
 * feeding each recorded start intent to one DownloadService. tearDown opens the gate, so the
 * stub's handler thread never waits its full 20 s.
 */
package ru.solredex.lenta

import android.Manifest
import android.app.*
import android.content.DialogInterface
import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.widget.*
import java.io.File
import java.time.Duration
import java.util.concurrent.*
import org.json.JSONObject
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAlertDialog
import ru.solredex.lenta.Downloads.hls
import ru.solredex.lenta.Downloads.idleUntil
import ru.solredex.lenta.Downloads.lentaDir
import ru.solredex.lenta.Downloads.openScreen
import ru.solredex.lenta.Downloads.text
import ru.solredex.stubs.StubServers
import ru.solredex.stubs.rutube.RutubeStub

/** Shared by the download tests: Download/lenta, the stub's HLS, the device's service runner, the download screen. */
object Downloads {
    /**
     * Video page URL the stub serves with HLS variants; both download test files use it.
     */
    const val STALKER = "https://rutube.ru/video/02de86dafdc6972d82c3e0aec291b4e8/"
    /**
     * A getter, so the path is worked out again on each use.
     */
    val lentaDir get() = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "lenta")
    /**
     * Expected download result for a height: seg0 then seg1, joined in that order.
     */
    fun hls(height: Int) = (0..1).fold(ByteArray(0)) { all, i -> all + File("stubs/data/media/hls/$height/seg$i.ts").readBytes() }

    /**
     * Polls condition and idles the main looper between polls. This lets broadcasts and posted UI
     * work run while the download goes on in other threads. After 15 s it fails, naming what it
     * waited for.
     */
    fun idleUntil(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    /** The device's part: DownloadService runs each intent started for it, made anew once it stopped itself. */
    class Services(private val app: Application) {
        /**
         * Null while no service is alive. One controller serves every intent until the service
         * stops itself or stop() is called.
         */
        var service: ServiceController<DownloadService>? = null

        /**
         * Delivers every start intent recorded so far, in order, and returns once none is left.
         */
        fun run() {
            while (true) {
                val intent = shadowOf(app).nextStartedService ?: return
                // A service that called stopSelf is destroyed, so the next intent gets a new one,
                // as on a device.
                if (service?.let { shadowOf(it.get()).isStoppedBySelf } == true) stop()
                // create() runs only for a new controller. Every intent is passed with start id 1.
                service = (service ?: Robolectric.buildService(DownloadService::class.java, intent).create())
                    .apply { get().onStartCommand(intent, 0, 1) }
            }
        }

        fun stop() { service?.destroy(); service = null }
    }

    /** DownloadActivity with the extras openDownload sends (notifications allowed), the quality chosen. */
    fun openScreen(app: Application, id: String, title: String, url: String, quality: Int = 0): DownloadActivity {
        // Grants the notification permission, so the service's progress notification can be read.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val intent = Intent(app, DownloadActivity::class.java).putExtra("VIDEO_ID", id).putExtra("VIDEO_TITLE", title)
            .putExtra("VIDEO_URL", url).putExtra("THUMB_URL", "https://img.videohub.example/thumb/$id.png")
        val screen = Robolectric.buildActivity(DownloadActivity::class.java, intent).setup().get()
        // Index into the quality spinner. The main-looper idle below lets the selection take
        // effect.
        screen.findViewById<Spinner>(R.id.quality_spinner).setSelection(quality)
        shadowOf(Looper.getMainLooper()).idle()
        return screen
    }

    fun DownloadActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
}

@RunWith(RobolectricTestRunner::class)
class DownloadTest {
    @get:Rule val env = LentaTestEnv()
    private val services = Downloads.Services(env.app)
    /**
     * Opened by the test to finish the held segment, or by tearDown.
     */
    private val gate = CountDownLatch(1)

    /** Rutube's 720p seg1.ts sends half its bytes, the rest slowly after [gate]: the download waits at 50 %. */
    private fun holdSecondSegment() {
        val rutube = RutubeStub()
        // Only requests for 720p seg1.ts are held; every other request goes to a normal
        // RutubeStub.
        StubServers.handle("rutube.ru") { ex ->
            if (!ex.requestURI.path.endsWith("/hls/720/seg1.ts")) return@handle rutube.handle(ex)
            val bytes = File("stubs/data/media/hls/720/seg1.ts").readBytes()
            // The full length is declared up front, so the client knows the total and reports
            // exactly half once the first half arrives.
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.apply { write(bytes, 0, bytes.size / 2); flush() }
            gate.await(20, TimeUnit.SECONDS)
            // The rest goes in 100-byte chunks with 20 ms pauses, so the download is still running
            // when the cancel arrives.
            for (at in bytes.size / 2 until bytes.size step 100) {
                ex.responseBody.apply { write(bytes, at, minOf(100, bytes.size - at)); flush() }
                Thread.sleep(20)
            }
        }
    }

    /**
     * The gate opens first to free the handler thread. Then the plain stub is put back and the
     * service destroyed.
     */
    @After fun tearDown() {
        gate.countDown()
        StubServers.handle("rutube.ru", RutubeStub())
        services.stop()
    }

    private fun notification(): Notification? =
        shadowOf(env.app.getSystemService(NotificationManager::class.java)).getNotification(DownloadService.NOTIFICATION_ID)

    /**
     * answer holds the expected dialog title and the dialog button to press.
     */
    private fun click(screen: DownloadActivity, id: Int, answer: Pair<String, Int>? = null) {
        screen.findViewById<Button>(id).performClick()
        if (answer != null) ShadowAlertDialog.getLatestAlertDialog().apply {
            assertEquals(answer.first, shadowOf(this).title)
            getButton(answer.second).performClick()
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun status(screen: DownloadActivity) = screen.text(R.id.download_status_text)

    @Test
    fun downloadsTheChosenQualityWithProgressCancelAndStatus() {
        env.signIn()
        holdSecondSegment()
        val open = { openScreen(env.app, "120", "Разбор фильма «Сталкер»", Downloads.STALKER, quality = 2) } // 720p HD
        val screen = open()
        click(screen, R.id.btn_start_download)
        services.run()
        // Both the notification and the screen must show 50, so the held segment has been reached.
        idleUntil("50 %") { notification()?.extras?.getInt(Notification.EXTRA_PROGRESS) == 50 && status(screen) == "Загрузка видео: 50%" }
        assertFalse(screen.findViewById<ProgressBar>(R.id.download_progress_bar).isIndeterminate)
        // The notification carries one action, whose intent asks the service to cancel.
        val cancel = notification()!!.actions.single()
        assertEquals("Отмена" to "CANCEL_DOWNLOAD", cancel.title to shadowOf(cancel.actionIntent).savedIntent.action)
        // Reopening the screen for the running video gets a status reply from the service.
        val again = open()
        services.run()
        idleUntil("the status reply") { status(again) == "Загрузка уже выполняется..." }
        // another video while this one runs: refused, this one goes on
        val other = openScreen(env.app, "101", "Борщ за 40 минут", "https://rutube.ru/video/af76abe8e534ab467927141ff758f755/")
        click(other, R.id.btn_start_download)
        services.run()
        idleUntil("the refusal") { status(other) == "Ошибка: Уже идёт другая загрузка" }
        // The refused request left the running download's progress untouched.
        assertEquals(50, notification()?.extras?.getInt(Notification.EXTRA_PROGRESS))

        click(screen, R.id.btn_cancel_download, "Отмена загрузки" to DialogInterface.BUTTON_POSITIVE)
        services.run()
        // The gate is freed only after the cancel is delivered, so the cancel meets a download
        // still in progress.
        gate.countDown()
        idleUntil("cancelled") { notification()?.extras?.getString(Notification.EXTRA_TEXT) == "Отменено" && status(screen) == "Загрузка отменена" }
        // The cancel removes both the finished file and the partial file.
        assertTrue(lentaDir.list()!!.none { it.endsWith(".mp4") || it.endsWith(".part") })

        // Clearing here leaves the next assertion only the second download's broadcasts.
        shadowOf(env.app).clearBroadcastIntents()
        click(screen, R.id.btn_start_download)
        services.run()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)) // the cancel's stop is due: the new download keeps the service
        assertFalse(shadowOf(services.service!!.get()).isStoppedBySelf)
        idleUntil("complete") { status(screen) == "Загрузка завершена!" }
        // The exact progress values the second download broadcasts, in order; any change to its
        // steps shows up here.
        assertEquals(listOf(2, 3, 0, 50, 99, 100), shadowOf(env.app).broadcastIntents
            .filter { it.action == "DOWNLOAD_PROGRESS" }.map { it.getIntExtra("progress", 0) })
        val video = lentaDir.listFiles { f -> f.extension == "mp4" }!!.single()
        // The «» marks are dropped from the title, and " [720]" plus the time stamp follow.
        assertTrue(video.name, Regex("""Разбор фильма Сталкер \[720]_\d{8}_\d{6}\.mp4""").matches(video.name))
        assertArrayEquals(hls(720), video.readBytes())
        val saved = JSONObject(env.app.getSharedPreferences("DownloadedVideos", 0).getString("120", null)!!)
        // The thumbnail is saved beside the video as a .jpg with the same base name.
        val thumb = File(lentaDir, video.nameWithoutExtension + ".jpg")
        assertEquals(video.path to thumb.path, saved.getString("video_path") to saved.getString("thumbnail_path"))
        assertTrue(thumb.length() > 0)

        // The size shows in whole megabytes, so the small stub file reads 0.
        assertEquals("✓ Файл уже скачан (0 МБ)", screen.text(R.id.file_size_text))
        // The video now exists, so starting asks first. Declining starts no service, as the next
        // line checks.
        click(screen, R.id.btn_start_download, "Файл уже существует" to DialogInterface.BUTTON_NEGATIVE)
        assertNull(shadowOf(env.app).nextStartedService)
        click(screen, R.id.btn_downloaded_movies)
        assertEquals(DownloadedMoviesActivity::class.java.name, shadowOf(env.app).nextStartedActivity.component!!.className)
    }
}
