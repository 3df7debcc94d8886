/*
 * Checks TrackKit's internal rules directly on its parts. It covers request signatures, the upload
 * worker's outcome for each server status, and first_open only on the first registration. It also
 * covers a start that survives credentials it can no longer decrypt, and the session timeout.
 * registeredState builds TrackState and registers it, so most tests start from a registered device
 * and compare the stub server's recorded requests with env.stored() rows.
 */
package ru.solredex.track

import android.app.Activity
import android.os.Looper
import androidx.security.crypto.MasterKey
import androidx.work.ListenableWorker.Result
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.solredex.stubs.track.TrackServerStub
import ru.solredex.track.TrackTestEnv.Companion.PACKAGE
import ru.solredex.track.TrackTestEnv.Companion.SECRET
import ru.solredex.track.internal.EventEntity
import ru.solredex.track.internal.SignatureUtil
import ru.solredex.track.internal.TrackState
import ru.solredex.track.internal.TrackUploadWorker
import ru.solredex.track.internal.Uploader
import java.security.KeyStore
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class TrackRulesTest {
    @get:Rule val env = TrackTestEnv()

    /**
     * An event row with a fixed timestamp and empty props; only the type and the retry count vary.
     */
    private fun event(type: String, retryCount: Int = 0) = EventEntity(eventType = type, ts = 1, sessionId = null,
        appVersion = "1.0", osVersion = null, locale = null, propsJson = "{}", retryCount = retryCount)

    /**
     * Creates the SDK state and registers it, failing the test if registration does not succeed.
     */
    private fun registeredState() = TrackState.init(env.app, env.config()).also {
        assertTrue(runBlocking { it.authManager.ensureRegistered() })
    }

    /** HMAC-SHA256 hex over "<package or app id>.<X-Timestamp>.<X-Nonce>.<sha256 hex of the body sent>". */
    @Test
    fun requestsCarryTheSignatureOfIdTimestampNonceAndBodyHash() {
        // A fixed key and message against a known digest checks the HMAC primitive itself.
        assertEquals("f7bc83f430538424b13298e6aa6fb143ef4d59a14946175997479dbc2d1a3cd8",
            SignatureUtil.hmacSha256Hex("key", "The quick brown fox jumps over the lazy dog"))
        // The registration message joins package, timestamp, nonce and body hash with dots; here
        // the body is empty.
        assertEquals("pkg.100.abc.e3b0c44298fc1c149afbf4c8996fb92427ae41e4649b934ca495991b7852b855",
            SignatureUtil.buildRegisterMessage("pkg", 100, "abc", ByteArray(0)))

        val auth = registeredState().authManager
        // Uploads one event with the registered credentials, so the server records the
        // registration and then an events request.
        runBlocking { Uploader(env.server.baseUrl, auth.appId!!, auth.hmacSecret!!, "1.0", false)
            .upload(listOf(event("screen_view")), auth.deviceId) }

        // Destructuring takes the first two recorded requests in order: the registration, then the
        // upload.
        val (register, events) = env.server.requests
        // Recomputes a signature from the headers and body the server actually received.
        fun signature(secret: String, id: String, r: TrackServerStub.Recorded) = SignatureUtil.hmacSha256Hex(secret,
            "$id.${r.headers["x-timestamp"]}.${r.headers["x-nonce"]}.${SignatureUtil.sha256Hex(r.body)}")
        // Registration is signed with the shared SECRET over the package name; uploads use the
        // issued secret over the app id.
        assertEquals(signature(SECRET, PACKAGE, register), register.headers["x-signature"])
        assertEquals(signature(auth.hmacSecret!!, auth.appId!!, events), events.headers["x-signature"])
        assertEquals(auth.appId, events.headers["x-app-id"])
        for (r in listOf(register, events)) {
            // Only the media type is compared, so a charset parameter may follow.
            assertEquals("application/json", r.headers["content-type"]?.substringBefore(';'))
            assertEquals("track-sdk/1.0", r.headers["user-agent"])
        }
    }

    /** 2xx deletes, 4xx drops, 5xx and network errors count a retry; rows reaching MAX_RETRIES (10) go. */
    @Test
    fun uploadOutcomes() {
        val store = registeredState().eventStore
        // Calls the worker's doWork directly, without WorkManager scheduling it.
        fun work() = runBlocking { TestListenableWorkerBuilder<TrackUploadWorker>(env.app).build().doWork() }
        fun rows() = env.stored().map { it.eventType to it.retryCount }

        runBlocking { store.addAll(listOf(event("a"), event("b"))) }
        // A 2xx answer gives success, deletes both rows, and both events reach the server.
        assertEquals(Result.success(), work())
        assertEquals(emptyList<Any>(), rows())
        assertEquals(2, env.server.events.size)

        // On 400 the batch is dropped and the worker still reports success.
        env.server.eventsStatus = 400
        runBlocking { store.add(event("c")) }
        assertEquals(Result.success(), work())
        assertEquals(emptyList<Any>(), rows())

        env.server.eventsStatus = 503
        // e already has 9 retries, so this failure brings it to 10 and it is deleted; d goes to 1,
        // and the worker asks to retry.
        runBlocking { store.addAll(listOf(event("d"), event("e", retryCount = 9))) }
        assertEquals(Result.retry(), work())
        assertEquals(listOf("d" to 1), rows())

        // A closed server is a network error, counted like a 5xx.
        env.server.close()
        assertEquals(Result.retry(), work())
        assertEquals(listOf("d" to 2), rows())
    }

    /** A device that registered on an earlier run gets app_open and session_start, no first_open. */
    @Test
    fun firstOpenOnlyOnFirstRegistration() {
        // Registers first, as an earlier run would have, before initialize.
        registeredState()
        TrackKit.initialize(env.app, env.config())
        val wm = WorkManager.getInstance(env.app)
        // Waits for the immediate upload to be scheduled and both events stored, then checks that
        // no first_open joined them.
        env.await { wm.getWorkInfosForUniqueWork("track_upload_immediate").get().isNotEmpty() && env.stored().size == 2 }
        assertEquals(setOf("app_open", "session_start"), env.stored().map { it.eventType }.toSet())
        // initialize reused the stored registration instead of sending another.
        assertEquals(1, env.server.registrations.size)
    }

    /** Preferences the key store can no longer open (a restored backup): registration fails, the app goes on. */
    @Test
    fun unreadableCredentialsDoNotCrashTheApp() {
        registeredState()
        // Drops the in-memory singletons, so the next initialize starts from what is stored.
        env.dropSingletons()
        // Deleting the master key leaves the encrypted preferences unreadable.
        KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.deleteEntry(MasterKey.DEFAULT_MASTER_KEY_ALIAS)
        val crashes = CopyOnWriteArrayList<Throwable>()
        val before = Thread.getDefaultUncaughtExceptionHandler()
        // Collects exceptions from any thread instead of letting them crash the test; the old
        // handler is restored in finally.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }
        try {
            TrackKit.initialize(env.app, env.config())
            env.await { env.stored().size == 2 }
            // Gives background work extra time to fail after the rows are stored.
            Thread.sleep(500)
        } finally { Thread.setDefaultUncaughtExceptionHandler(before) }
        assertEquals(emptyList<Throwable>(), crashes)
        // Only the first registration ever reached the server.
        assertEquals(1, env.server.registrations.size)
    }

    /** With no resumed activity the session ends sessionTimeoutSeconds later, not before. */
    @Test
    fun sessionEndsAfterTheTimeout() {
        // A 30 s timeout; initialize stores the three first-run events.
        TrackKit.initialize(env.app, env.config(sessionTimeoutSeconds = 30))
        env.await { env.stored().size == 3 }
        val session = env.stored().single { it.eventType == "session_start" }.sessionId

        // An activity resumed then paused leaves none resumed, which starts the timeout.
        Robolectric.buildActivity(Activity::class.java).setup().pause()
        // After 29 s of looper time the end must not be written yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29))
        assertTrue(env.stored().none { it.eventType == "session_end" })
        // The 30th second triggers the end; the write is awaited since it may land on another
        // thread.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        env.await { env.stored().any { it.eventType == "session_end" } }

        val end = env.stored().single { it.eventType == "session_end" }
        // session_end carries the id of the session that started.
        assertEquals(session, end.sessionId)
        // the duration is wall-clock time (Robolectric's looper clock moves only the handler)
        assertTrue(end.propsJson.matches(Regex("""\{"duration_sec":"\d+"\}""")))
    }
}
