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
import com.chaquo.python.android.AndroidPlatform
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import java.time.Duration
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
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
import ru.solredex.stubs.device.DeviceSetup
import ru.solredex.stubs.rutube.RutubeStub
import ru.solredex.stubs.rutube.VideoPageStub

/** The stand-ins and the device setup, on the stubs served over plain HTTP on 127.0.0.1. */
@RunWith(AndroidJUnit4::class)
class StandInsTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val media = File("stubs/data/media")
    private val rutube = RutubeStub()
    private val pages = VideoPageStub()
    private val servers = listOf(rutube, pages).map { handler ->
        HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply { createContext("/", handler); start() }
    }
    private val rutubeBase = "http://127.0.0.1:${servers[0].address.port}"
    private val pagesBase = "http://127.0.0.1:${servers[1].address.port}"
    private val master = "$rutubeBase/media/${RutubeStub.TEST_ID}/hls/master.m3u8"

    class Callback {
        val calls = mutableListOf<Pair<String, Int>>()
        var onCall: () -> Unit = {}
        fun onProgressMessage(message: String, percent: Int) { calls += message to percent; onCall() }
    }

    @Before fun startPython() { if (!Python.isStarted()) Python.start(AndroidPlatform(app)) }
    @After fun stopServers() = servers.forEach { it.stop(0) }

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
        assertEquals("https://media.videohub.example/media/abc.mp4", extractor.callAttr("get_direct_url", "$pagesBase/watch/abc").toString())
        val video = "$pagesBase/media/abc.mp4"
        assertEquals(video, extractor.callAttr("get_direct_url", video).toString())
        assertEquals(master, extractor.callAttr("get_direct_url", master).toString())
        assertEquals(
            "$rutubeBase/media/${RutubeStub.TEST_ID}/hls/480/index.m3u8",
            extractor.callAttr("get_video_with_quality", master, "480p").toString(),
        )
        assertTrue(extractor.callAttr("get_video_with_quality", master, "240p").toString().startsWith("ERROR_PY: "))
        try {
            extractor.callAttr("get_direct_url", "$pagesBase/nothing")
            fail()
        } catch (e: PyException) {
            assertTrue(e.message!!, "404" in e.message!!)
        }
    }

    @Test fun downloaderWritesTheCappedVariantWithProgress() {
        val out = File(app.filesDir, "hls.mp4")
        val callback = Callback()
        module("downloader").callAttr("download_to_file", master, out.path, callback,
            "best[height<=720][ext=mp4]/best[height<=720]/best[ext=mp4]/best")
        val segments = (0..1).map { File(media, "hls/720/seg$it.ts").readBytes() }
        assertArrayEquals(segments[0] + segments[1], out.readBytes())
        val percents = callback.calls.map { it.second }
        assertEquals(listOf(0, 50, 99, 100), percents)
        assertTrue(rutube.requests.any { it.path.endsWith("/hls/720/seg1.ts") && it.headers.getFirst("Referer") == master })
    }

    @Test fun downloaderStreamsAProgressiveFile() {
        val out = File(app.filesDir, "progressive.mp4")
        module("downloader").callAttr("download_to_file", "$pagesBase/media/abc.mp4", out.path, Callback(), "best[ext=mp4]/best")
        assertArrayEquals(File(media, "video.mp4").readBytes(), out.readBytes())
    }

    @Test fun cancelStopsTheDownload() {
        val out = File(app.filesDir, "cancelled.mp4")
        val callback = Callback()
        callback.onCall = { if (callback.calls.size == 2) module("downloader").callAttr("cancel_download") }
        try {
            module("downloader").callAttr("download_to_file", master, out.path, callback, "best")
            fail()
        } catch (e: RuntimeException) {
            assertTrue(e.message!!, e.message!!.contains("cancelled", ignoreCase = true))
        }
        assertEquals(-3, callback.calls.last().second)
        assertFalse(out.exists() || File(out.path + ".part").exists())
    }

    @Test fun rutubePlayOptionsForKnownIdsOnly() {
        val known = URL("$rutubeBase/api/play/options/${RutubeStub.TEST_ID}/?format=json").openConnection() as HttpURLConnection
        val balancer = JSONObject(known.inputStream.reader().readText()).getJSONObject("video_balancer")
        assertEquals("https://rutube.ru/media/${RutubeStub.TEST_ID}/hls/master.m3u8", balancer.getString("m3u8"))
        val unknown = URL("$rutubeBase/api/play/options/${"0".repeat(32)}/").openConnection() as HttpURLConnection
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
    }

    @Test fun exoPlayerPlaysTheStubMedia() {
        DeviceSetup.installCodecs()
        for (uri in listOf(Uri.fromFile(File(media, "video.mp4")), Uri.parse(master))) {
            val player = ExoPlayer.Builder(app).build()
            player.setMediaItem(MediaItem.fromUri(uri))
            player.prepare()
            player.play()
            var sawPlaying = false
            val deadline = System.currentTimeMillis() + 20_000
            while (player.playbackState != Player.STATE_ENDED && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
                sawPlaying = sawPlaying || player.isPlaying
                Thread.sleep(5)
            }
            assertEquals("$uri: ${player.playerError}", Player.STATE_ENDED, player.playbackState)
            assertTrue(sawPlaying)
            assertTrue(player.duration in 1500..2500)
            player.release()
        }
    }
}
