package ru.solredex.track

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import androidx.work.testing.WorkManagerTestInitHelper
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import ru.solredex.stubs.device.AndroidKeyStoreProvider
import ru.solredex.stubs.track.TrackServerStub
import ru.solredex.track.internal.SessionTracker
import ru.solredex.track.internal.TrackDatabase
import ru.solredex.track.internal.TrackState

/**
 * The parts around the SDK in the track tests: the device's key store, the track server stand-in,
 * WorkManager's test helper (the host's part); after each test the SDK's process-wide singletons are
 * dropped, as a new process would start without them.
 */
class TrackTestEnv : ExternalResource() {
    val app: Application get() = ApplicationProvider.getApplicationContext()
    lateinit var server: TrackServerStub

    fun config(sessionTimeoutSeconds: Long = 30) = TrackConfig(
        packageName = PACKAGE, appVersion = "1.0", baseUrl = server.baseUrl, buildSecret = SECRET,
        sessionTimeoutSeconds = sessionTimeoutSeconds,
    )

    internal val state: TrackState get() = TrackState.get(app)!!

    /** The rows in the store, oldest first. */
    internal fun stored() = runBlocking { state.eventStore.nextBatch(1000) }

    override fun before() {
        AndroidKeyStoreProvider.install()
        server = TrackServerStub(PACKAGE, SECRET)
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
    }

    override fun after() {
        server.close()
        dropSingletons()
        WorkManagerTestInitHelper.closeWorkDatabase()
    }

    /** What a process restart does to the SDK: its in-memory state is gone, files stay. */
    fun dropSingletons() {
        (field(TrackKit::class.java, "sessionTracker").get(null) as SessionTracker?)?.unregister()
        runCatching { TrackDatabase.get(app).close() }
        for ((cls, name) in listOf(TrackKit::class.java to "state", TrackKit::class.java to "sessionTracker",
            TrackState::class.java to "instance", TrackDatabase::class.java to "INSTANCE")) {
            field(cls, name).set(null, null)
        }
    }

    private fun field(cls: Class<*>, name: String) = cls.getDeclaredField(name).apply { isAccessible = true }

    /** Lets WorkManager run the one-time uploads now queued (their network constraint met) to the end. */
    fun runUploads() {
        val wm = WorkManager.getInstance(app)
        val queued = wm.getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED)).get()
            .filter { it.periodicityInfo == null }
        queued.forEach { WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(it.id) }
        await { queued.all { wm.getWorkInfoById(it.id).get()!!.state.isFinished } }
    }

    fun await(what: () -> Boolean) {
        // counted, not timed: Robolectric's clock stands still unless a test moves it
        repeat(500) { if (what()) return; Thread.sleep(20) }
        throw AssertionError("timed out")
    }

    companion object {
        const val PACKAGE = "ru.solredex.lenta"
        const val SECRET = "test-build-secret"
    }
}
