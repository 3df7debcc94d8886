/*
 * Records analytics events into a local event store off the main thread and schedules WorkManager
 * jobs to upload them. initialize builds the shared TrackState and a SessionTracker whose
 * callbacks emit session_start and session_end events. Every other call reads that state, so calls
 * made before initialize only log a warning or do nothing. Each event passes through
 * trackInternal, which picks a session id on the caller's thread, then encodes the props and
 * stores the event in a coroutine on the IO scope. Uploads run as one unique one-time job and one
 * unique periodic job, and both need a network connection.
 */
package ru.solredex.track

import android.app.Application
import android.util.Log
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import ru.solredex.track.internal.DeviceInfo
import ru.solredex.track.internal.EventEntity
import ru.solredex.track.internal.SessionTracker
import ru.solredex.track.internal.TrackState
import ru.solredex.track.internal.TrackUploadWorker
import java.util.concurrent.TimeUnit

/**
 * TrackKit — публичный API SDK аналитики.
 *
 * ## Инициализация
 * ```kotlin
 * TrackKit.initialize(application = this, config = config)
 * ```
 *
 * ## Трекинг событий
 * ```kotlin
 * TrackKit.track("purchase_success", mapOf("product_id" to "sub.pro"))
 * TrackKit.track("screen_view", mapOf("screen_name" to "PurchaseScreen"))
 * ```
 *
 * ## Принудительная отправка
 * ```kotlin
 * TrackKit.flush()
 * ```
 */
object TrackKit {

    private const val TAG = "TrackKit"
    /**
     * Unique work names. Together with the KEEP policies below, a repeated enqueue is dropped
     * while a job of the same name is pending or running.
     */
    private const val WORK_IMMEDIATE = "track_upload_immediate"
    private const val WORK_PERIODIC = "track_upload_periodic"

    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    /**
     * Props are stored as a JSON object string, so mapOf("product_id" to "sub.pro") becomes
     * {"product_id":"sub.pro"}.
     */
    private val propsSerializer: KSerializer<Map<String, String>> = MapSerializer(String.serializer(), String.serializer())
    /**
     * SupervisorJob keeps one failed launch from cancelling the others. The handler logs a failed
     * launch (encrypted preferences that can't be read, say) instead of letting it crash the app.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO +
        CoroutineExceptionHandler { _, e -> Log.e(TAG, "Background task failed", e) })

    @Volatile
    private var state: TrackState? = null

    @Volatile
    private var sessionTracker: SessionTracker? = null

    /**
     * Инициализировать SDK.
     * Безопасно вызывать несколько раз — повторный вызов игнорируется.
     */
    fun initialize(application: Application, config: TrackConfig) {
        // The lock makes the null check and the assignment atomic, so two concurrent calls cannot
        // both build state and register two trackers.
        synchronized(this) {
            if (state != null) {
                log(config, "Already initialized, ignoring")
                return
            }
            val app = application.applicationContext as Application
            // Must be set before the tracker and the events below, because trackInternal and
            // enqueueImmediateUpload return early while state is null.
            state = TrackState.init(app, config)
            log(config, "Initialized: package=${config.packageName}")

            val tracker = SessionTracker(
                app = app,
                config = config,
                callback = object : SessionTracker.Callback {
                    override fun onSessionStart(sessionId: String) {
                        trackInternal("session_start", emptyMap(), sessionId)
                    }
                    override fun onSessionEnd(sessionId: String, durationSeconds: Long) {
                        trackInternal(
                            "session_end",
                            mapOf("duration_sec" to durationSeconds.toString()),
                            sessionId
                        )
                        // Ending a session starts an upload so that session's events are sent
                        // without waiting for the periodic job.
                        enqueueImmediateUpload()
                    }
                }
            )
            tracker.register()
            sessionTracker = tracker

            // Проверить регистрацию при старте
            val sessionId = tracker.ensureSession()
            scope.launch {
                // Read before ensureRegistered, so first_open is queued only on the run where
                // registration newly succeeds. If registration fails, no upload is enqueued here
                // and events wait for the periodic job.
                val wasRegistered = state!!.authManager.isRegistered
                val ok = state!!.authManager.ensureRegistered()
                if (ok) {
                    log(config, "Registration OK")
                    if (!wasRegistered) {
                        trackInternal("first_open", emptyMap(), sessionId)
                        log(config, "first_open queued")
                    }
                    enqueueImmediateUpload()
                }
            }

            enqueuePeriodicUpload()

            // Первое событие — открытие приложения
            trackInternal("app_open", emptyMap(), sessionId)
        }
    }

    /**
     * Записать событие.
     *
     * @param name   строковое имя события
     * @param props  произвольные свойства события
     */
    fun track(name: String, props: Map<String, String> = emptyMap()) {
        // Before initialize the tracker is null, so the session is null and trackInternal only
        // logs a warning.
        val session = sessionTracker?.currentSession()
        trackInternal(name, props, session)
    }

    /**
     * Немедленно отправить все накопленные события на сервер.
     */
    fun flush() {
        if (state == null) { Log.w(TAG, "flush() called before initialize()"); return }
        enqueueImmediateUpload()
    }

    /** Сбросить регистрацию. */
    fun resetRegistration() {
        // Does nothing before initialize.
        state?.authManager?.reset()
    }

    // ---- Internal ----

    internal fun trackInternal(
        name: String,
        props: Map<String, String>,
        sessionId: String?,
    ) {
        val s = state
        if (s == null) {
            Log.w(TAG, "track() called before initialize()")
            return
        }
        val config = s.config

        // Resolved on the caller's thread before the launch. An explicit id wins, then the current
        // session. If there is no current session, ensureSession supplies one, so an event
        // arriving between sessions still gets an id.
        val resolvedSession = sessionId ?: sessionTracker?.currentSession() ?: sessionTracker?.ensureSession()
        scope.launch {
            try {
                val entity = EventEntity(
                    eventType = name,
                    ts = System.currentTimeMillis() / 1000,
                    sessionId = resolvedSession,
                    appVersion = config.appVersion,
                    osVersion = DeviceInfo.getOsVersion(),
                    locale = DeviceInfo.getLocale(),
                    propsJson = json.encodeToString(propsSerializer, props)
                )
                s.eventStore.add(entity)
                log(config, "Event queued: $name, session=$resolvedSession")
            } catch (e: Exception) {
                Log.e(TAG, "Failed to queue event: ${e.message}", e)
            }
        }
    }

    internal fun enqueueImmediateUpload() {
        val s = state ?: return
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
        val request = OneTimeWorkRequest.Builder(TrackUploadWorker::class.java)
            .setConstraints(constraints)
            .build()
        WorkManager.getInstance(s.appContext)
            .enqueueUniqueWork(WORK_IMMEDIATE, ExistingWorkPolicy.KEEP, request)
    }

    private fun enqueuePeriodicUpload() {
        val s = state ?: return
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
        // WorkManager raises a periodic interval below its 15-minute minimum up to that minimum.
        val request = PeriodicWorkRequest.Builder(
            TrackUploadWorker::class.java,
            s.config.uploadIntervalMinutes,
            TimeUnit.MINUTES
        ).setConstraints(constraints).build()
        WorkManager.getInstance(s.appContext)
            .enqueueUniquePeriodicWork(WORK_PERIODIC, ExistingPeriodicWorkPolicy.KEEP, request)
    }

    internal fun log(config: TrackConfig, msg: String) {
        // Only debug messages depend on debugLogging; warnings and errors are always logged.
        if (config.debugLogging) Log.d(TAG, msg)
    }
}
