package ru.solredex.track.example

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import androidx.work.testing.WorkManagerTestInitHelper
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.solredex.stubs.device.AndroidKeyStoreProvider
import ru.solredex.stubs.track.TrackServerStub
import ru.solredex.track.TrackConfig
import ru.solredex.track.TrackKit

/**
 * The track SDK's example: what a host app does with TrackKit, run under Robolectric with
 *
 *     mvn -q test -Dtest=TrackExample -Dsurefire.failIfNoSpecifiedTests=false
 *
 * First the parts around the SDK: the device's key store (a stand-in), the track server (a stand-in on
 * 127.0.0.1), WorkManager's test helper (runs the queued upload when told its network constraint is met).
 * Then the SDK's own calls, and what the server received.
 */
@RunWith(RobolectricTestRunner::class)
class TrackExample {

    @Test
    fun run() {
        AndroidKeyStoreProvider.install()
        val server = TrackServerStub(packageName = PACKAGE, buildSecret = BUILD_SECRET)
        val app = ApplicationProvider.getApplicationContext<Application>()
        WorkManagerTestInitHelper.initializeTestWorkManager(app)

        TrackKit.initialize(app, TrackConfig(
            packageName = PACKAGE,
            appVersion = "1.0",
            baseUrl = server.baseUrl,
            buildSecret = BUILD_SECRET,
        ))
        TrackKit.track("screen_view", mapOf("screen_name" to "Feed"))
        TrackKit.flush()

        // Registration and queueing run in the background: until the server holds every event, let
        // WorkManager run the queued upload, and flush again once it has finished.
        val expected = setOf("app_open", "first_open", "session_start", "screen_view")
        val workManager = WorkManager.getInstance(app)
        for (attempt in 1..50) {
            if (server.events.map { it.event.text("event") }.containsAll(expected)) break
            workManager.getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED)).get()
                .filter { it.periodicityInfo == null }
                .forEach { WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(it.id) }
            Thread.sleep(200)
            TrackKit.flush()
        }
        server.close()

        for (r in server.registrations) {
            println("Registered: package_name=${r.request.text("package_name")}, device_id=${r.request.text("device_id")}, " +
                "android_id=${r.request.text("android_id")} -> app_id=${r.appId}")
        }
        println("Events received by the track server (${server.events.size}):")
        for (e in server.events.map { it.event }) {
            println("  ${e.text("event")!!.padEnd(14)} session=${e.text("session_id")} ts=${e.text("ts")} " +
                "app_version=${e.text("app_version")} os=${e.text("os_version")} locale=${e.text("locale")} props=${e["props"]}")
        }
        check(server.events.map { it.event.text("event") }.containsAll(expected)) {
            "the track server did not receive all of $expected"
        }
    }

    private fun JsonObject.text(key: String) = this[key]?.jsonPrimitive?.contentOrNull

    companion object {
        const val PACKAGE = "ru.solredex.lenta"
        const val BUILD_SECRET = "example-build-secret"
    }
}
