package ru.solredex.stubs

import android.app.Application
import android.content.Context
import android.net.Uri
import android.os.Looper
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.chaquo.python.PyException
import com.chaquo.python.PyObject
import com.chaquo.python.Python
import com.chaquo.python.android.PyApplication
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.solredex.stubs.device.DeviceSetup
import ru.solredex.stubs.rutube.RutubeStub
import ru.solredex.stubs.rutube.VideoPageStub

/** The stand-ins, the Rutube and video-page stubs (through StubServers, HTTPS) and the device setup. */
@RunWith(AndroidJUnit4::class)
@Config(application = PyApplication::class) // the manifest's application: starts Python
class StandInsTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val media = File("stubs/data/media")
    private val id = RutubeStub.TEST_ID
    private val rutubePage = "https://rutube.ru/video/$id/"
    private val master = "https://rutube.ru/media/$id/hls/master.m3u8"
    private val spec720 = "best[height<=720][ext=mp4]/best[height<=720]/best[ext=mp4]/best"

    class Callback {
        val calls = mutableListOf<Pair<String, Int>>()
        var onCall: () -> Unit = {}
        fun onProgressMessage(message: String, percent: Int) { calls += message to percent; onCall() }
    }

    @Before fun start() {
        StubServers.start()
        assertTrue(app is PyApplication && Python.isStarted())
    }

    private fun module(name: String) = Python.getInstance().getModule(name)

    @Test fun sysModulesPopImportsAfresh() {
        val first = module("extractor")
        @Suppress("UNCHECKED_CAST")
        val sys = module("sys") as java.util.AbstractMap<Any?, Any?>
        assertEquals(first, (sys.get("modules") as PyObject?)?.callAttr("pop", "extractor", null))
        assertNull(module("sys")["modules"]?.callAttr("pop", "extractor", null))
        assertTrue(module("extractor") !== first)
    }

    @Test fun extractorResolvesPagesAndPicksVariants() {
        val extractor = module("extractor")
        assertEquals(master, extractor.callAttr("get_direct_url", rutubePage).toString())
        assertEquals("https://media.videohub.example/media/102.mp4",
            extractor.callAttr("get_direct_url", "https://media.videohub.example/watch/102").toString())
        val video = "https://media.videohub.example/media/102.mp4"
        assertEquals(video, extractor.callAttr("get_direct_url", video).toString())
        assertEquals(master, extractor.callAttr("get_direct_url", master).toString())
        assertEquals("https://rutube.ru/media/$id/hls/480/index.m3u8",
            extractor.callAttr("get_video_with_quality", rutubePage, "480p").toString())
        assertTrue(extractor.callAttr("get_video_with_quality", rutubePage, "240p").toString().startsWith("ERROR_PY: "))
        for (missing in listOf("https://rutube.ru/video/${"0".repeat(32)}/", "https://media.videohub.example/nothing")) {
            try {
                extractor.callAttr("get_direct_url", missing)
                fail(missing)
            } catch (e: PyException) {
                assertTrue(e.message!!, "404" in e.message!!)
            }
        }
        assertTrue(StubServers.requests("rutube.ru").any {
            it.uri == "/api/play/options/$id/?format=json&no_404=true&referer=https://rutube.ru" && it.header("Referer") == "https://rutube.ru/"
        })
    }

    @Test fun downloaderWritesTheCappedVariantWithProgress() {
        val out = File(app.filesDir, "hls.mp4")
        val callback = Callback()
        module("downloader").callAttr("download_to_file", rutubePage, out.path, callback, spec720)
        val segments = (0..1).map { File(media, "hls/720/seg$it.ts").readBytes() }
        assertArrayEquals(segments[0] + segments[1], out.readBytes())
        assertEquals(listOf(0, 50, 99, 100), callback.calls.map { it.second })
        assertTrue(StubServers.requests("rutube.ru").any { it.path.endsWith("/hls/720/seg1.ts") && it.header("Referer") == rutubePage })
    }

    @Test fun downloaderStreamsProgressiveFiles() {
        for ((page, spec) in listOf(rutubePage to "best[ext=mp4]/best", "https://media.videohub.example/watch/102" to spec720)) {
            val out = File(app.filesDir, "progressive.mp4").apply { delete() }
            module("downloader").callAttr("download_to_file", page, out.path, Callback(), spec)
            assertArrayEquals(page, File(media, "video.mp4").readBytes(), out.readBytes())
        }
    }

    @Test fun cancelStopsTheDownload() {
        val out = File(app.filesDir, "cancelled.mp4")
        val callback = Callback()
        callback.onCall = { if (callback.calls.size == 2) module("downloader").callAttr("cancel_download") }
        try {
            module("downloader").callAttr("download_to_file", rutubePage, out.path, callback, spec720)
            fail()
        } catch (e: RuntimeException) {
            assertTrue(e.message!!, e.message!!.contains("cancelled", ignoreCase = true))
        }
        assertEquals(-3, callback.calls.last().second)
        assertFalse(out.exists() || File(out.path + ".part").exists())
    }

    @Test fun rutubePlayOptionsForKnownIdsOnly() {
        for (known in listOf(id, "af76abe8e534ab467927141ff758f755")) { // the second is content.json's
            val connection = URL("https://rutube.ru/api/play/options/$known/?format=json").openConnection() as HttpURLConnection
            val balancer = JSONObject(connection.inputStream.reader().readText()).getJSONObject("video_balancer")
            assertEquals("https://rutube.ru/media/$known/video.mp4", balancer.getString("default"))
        }
        val unknown = URL("https://rutube.ru/api/play/options/${"0".repeat(32)}/").openConnection() as HttpURLConnection
        assertEquals(404, unknown.responseCode)
    }

    @Test fun googleSignInThroughTheRegisteredProvider() {
        val availability = GoogleApiAvailability.getInstance()
        assertEquals(ConnectionResult.SERVICE_MISSING, availability.isGooglePlayServicesAvailable(app))
        DeviceSetup.installGooglePlay(app)
        assertEquals(ConnectionResult.SUCCESS, availability.isGooglePlayServicesAvailable(app))

        DeviceSetup.registerCredentialProvider(app)
        assertNull(app.getSystemService(Context.CREDENTIAL_SERVICE))
        val option = GetGoogleIdOption.Builder().setFilterByAuthorizedAccounts(false).setServerClientId("web-client-id").build()
        val credential = runBlocking {
            kotlinx.coroutines.withTimeout(10_000) { CredentialManager.create(app).getCredential(app, GetCredentialRequest.Builder().addCredentialOption(option).build()) }
        }.credential
        assertTrue(credential is CustomCredential && credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL)
        val token = GoogleIdTokenCredential.createFrom(credential.data).idToken
        val payload = JSONObject(String(Base64.getUrlDecoder().decode(token.split(".")[1])))
        assertEquals("anna.testova@gmail.com", payload.getString("email"))
        assertEquals("Анна Тестова", payload.getString("name"))
        assertEquals("web-client-id", payload.getString("aud"))
        assertTrue(payload.getString("sub").isNotEmpty() && payload.getString("picture").startsWith("https://"))
        val auth = URL("https://api.service.example/auth_lenta.php").openConnection() as HttpURLConnection
        auth.doOutput = true
        auth.outputStream.use { it.write("id_token=${java.net.URLEncoder.encode(token, "UTF-8")}".toByteArray()) }
        assertEquals("Анна Тестова", JSONObject(auth.inputStream.reader().readText()).getString("name"))
    }

    @Test fun exoPlayerPlaysTheStubMedia() {
        DeviceSetup.installCodecs()
        for (uri in listOf(Uri.fromFile(File(media, "video.mp4")), Uri.parse(master))) { // HLS through the stub
            val player = ExoPlayer.Builder(app).build()
            player.setMediaItem(MediaItem.fromUri(uri))
            player.prepare()
            player.play()
            var sawPlaying = false
            val deadline = System.currentTimeMillis() + 20_000
            while (player.playbackState != Player.STATE_ENDED && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                sawPlaying = sawPlaying || player.isPlaying
                Thread.sleep(10)
            }
            assertEquals("$uri: ${player.playerError}", Player.STATE_ENDED, player.playbackState)
            assertTrue(sawPlaying)
            assertTrue(player.duration in 1500..2500)
            val video = player.videoDecoderCounters!!
            assertTrue(video.queuedInputBufferCount > 0 && player.audioDecoderCounters!!.queuedInputBufferCount > 0)
            player.release()
        }
    }
}
