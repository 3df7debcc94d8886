/*
 * Checks the public TrackKit calls end to end against a stub track server. initialize registers
 * the device, keeps the credentials encrypted, queues three first-run events and schedules
 * periodic uploads. track and flush send the queue in one signed batch and empty it.
 * resetRegistration drops the credentials, so a new registration follows. Each test calls
 * initializeAndSettle first, since everything after it needs the registration and the first rows.
 */
package ru.solredex.track

import android.content.Context
import androidx.work.WorkInfo
import androidx.work.WorkManager
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class TrackKitTest {
    @get:Rule val env = TrackTestEnv()

    /**
     * Initializes and waits until registration is done and the three first-run events are stored.
     */
    private fun initializeAndSettle() {
        TrackKit.initialize(env.app, env.config())
        env.await { env.state.authManager.isRegistered && env.stored().size == 3 }
    }

    /** Registration signed and accepted, credentials kept encrypted, first events queued, upload scheduled. */
    @Test
    fun initializeRegistersQueuesFirstEventsAndSchedulesUploads() {
        initializeAndSettle()

        val registration = env.server.registrations.single()
        assertEquals(TrackTestEnv.PACKAGE, registration.request["package_name"]!!.jsonPrimitive.content)
        assertEquals(registration.appId, env.state.authManager.appId)
        assertEquals(registration.hmacSecret, env.state.authManager.hmacSecret)
        // The raw dump of the preferences must contain neither credential as plain text.
        val raw = env.app.getSharedPreferences("track_sdk_secure", Context.MODE_PRIVATE).all.toString()
        assertTrue(registration.appId !in raw && registration.hmacSecret !in raw)

        assertEquals(setOf("app_open", "session_start", "first_open"), env.stored().map { it.eventType }.toSet())
        // Exactly one periodic upload is enqueued under that unique name, with a 15-minute
        // interval.
        val periodic = WorkManager.getInstance(env.app).getWorkInfosForUniqueWork("track_upload_periodic").get().single()
        assertEquals(WorkInfo.State.ENQUEUED, periodic.state)
        assertEquals(TimeUnit.MINUTES.toMillis(15), periodic.periodicityInfo!!.repeatIntervalMillis)
    }

    /** track() and flush(): the worker sends the queue as one signed batch, the rows go; reset drops credentials. */
    @Test
    fun trackAndFlushUploadThroughTheWorkerAndResetClearsCredentials() {
        initializeAndSettle()
        TrackKit.track("screen_view", mapOf("screen_name" to "Feed"))
        // track() stores asynchronously, so the test waits for the fourth row.
        env.await { env.stored().size == 4 }

        TrackKit.flush()
        // env.runUploads drives the work that flush queued, so the batch reaches the server before
        // the checks.
        env.runUploads()

        // Maps each received event name to its props as JSON text.
        val received = env.server.events.associate { it.event["event"]!!.jsonPrimitive.content to it.event["props"].toString() }
        assertEquals(setOf("app_open", "session_start", "first_open", "screen_view"), received.keys)
        assertEquals("""{"screen_name":"Feed"}""", received["screen_view"])
        // single() proves all four events went in one /v1/events request carrying the app id.
        assertEquals(env.state.authManager.appId, env.server.requests.single { it.path == "/v1/events" }.headers["x-app-id"])
        // Accepted rows are deleted from the store.
        assertEquals(0, env.stored().size)

        TrackKit.resetRegistration()
        assertNull(env.state.authManager.appId)
        assertNull(env.state.authManager.hmacSecret)
        // the server knows the old device (409): registering again takes a new one
        assertTrue(runBlocking { env.state.authManager.ensureRegistered() })
        // The registrations hold two distinct device_id values.
        assertEquals(2, env.server.registrations.map { it.request["device_id"] }.toSet().size)
    }
}
