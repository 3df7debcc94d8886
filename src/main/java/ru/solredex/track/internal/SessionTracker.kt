/*
 * Groups activity foreground time into sessions with random UUID ids and reports their start and
 * end through Callback. A resume raises a count of resumed activities, cancels any queued end and
 * opens a session if none is open. A pause that brings the count to zero posts a delayed end on
 * the main-thread Handler, so a resume within the timeout continues the same session. The
 * lifecycle methods, the delayed runnable and ensureSession all share the session id and start
 * second, and register must run before lifecycle events arrive.
 */
package ru.solredex.track.internal

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.UUID
import ru.solredex.track.TrackConfig

internal class SessionTracker(
    private val app: Application,
    private val config: TrackConfig,
    private val callback: Callback
) : Application.ActivityLifecycleCallbacks {

    interface Callback {
        fun onSessionStart(sessionId: String)
        fun onSessionEnd(sessionId: String, durationSeconds: Long)
    }

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Number of activities currently between resume and pause; a pause clamps it to zero so an
     * unmatched pause cannot leave it negative.
     */
    private var activeActivities = 0

    private var currentSessionId: String? = null
    /**
     * Start time in whole epoch seconds; for example, a start of 1000 and an end of 1095 give a
     * duration of 95.
     */
    private var sessionStartTs: Long = 0L
    /**
     * Runnable most recently posted by scheduleSessionEnd, kept so that a resume can remove it
     * from the handler.
     */
    private var pendingSessionEnd: Runnable? = null

    fun register() {
        app.registerActivityLifecycleCallbacks(this)
    }

    fun unregister() {
        app.unregisterActivityLifecycleCallbacks(this)
    }

    override fun onActivityResumed(activity: Activity) {
        activeActivities += 1
        // Cancelling before the null check keeps the open session when another activity resumes
        // within the timeout, for example when switching between two activities.
        cancelPendingSessionEnd()
        if (currentSessionId == null) startSession()
    }

    override fun onActivityPaused(activity: Activity) {
        activeActivities -= 1
        // Only the last pause schedules the end: with two resumed activities, the first pause
        // leaves the count at one.
        if (activeActivities <= 0) {
            activeActivities = 0
            scheduleSessionEnd()
        }
    }

    private fun startSession() {
        val sessionId = UUID.randomUUID().toString()
        currentSessionId = sessionId
        sessionStartTs = System.currentTimeMillis() / 1000
        if (config.debugLogging) Log.d(TAG, "Session start: $sessionId")
        callback.onSessionStart(sessionId)
    }

    private fun scheduleSessionEnd() {
        val runnable = Runnable {
            // If no session is open when the runnable runs, it returns without calling the
            // callback.
            val sessionId = currentSessionId ?: return@Runnable
            val endTs = System.currentTimeMillis() / 1000
            // Clamped at zero so that a wall clock moved backwards cannot report a negative
            // duration.
            val duration = (endTs - sessionStartTs).coerceAtLeast(0L)
            if (config.debugLogging) Log.d(TAG, "Session end: $sessionId, duration=${duration}s")
            callback.onSessionEnd(sessionId, duration)
            // Clearing the id makes the next resume or ensureSession start a fresh session.
            currentSessionId = null
            sessionStartTs = 0L
        }
        pendingSessionEnd = runnable
        // Converts the timeout from seconds to milliseconds, so 30 becomes 30000.
        val delay = config.sessionTimeoutSeconds * 1000
        handler.postDelayed(runnable, delay)
    }

    private fun cancelPendingSessionEnd() {
        pendingSessionEnd?.let { handler.removeCallbacks(it) }
        pendingSessionEnd = null
    }

    fun currentSession(): String? = currentSessionId

    /** Returns the current session ID; creates one if none exists. */
    fun ensureSession(): String {
        val existing = currentSessionId
        // This path needs no resumed activity and fires onSessionStart itself; a later pause still
        // schedules the end of this session.
        if (existing != null) return existing
        val sessionId = UUID.randomUUID().toString()
        currentSessionId = sessionId
        sessionStartTs = System.currentTimeMillis() / 1000
        if (config.debugLogging) Log.d(TAG, "Session ensured: $sessionId")
        callback.onSessionStart(sessionId)
        return sessionId
    }

    /**
     * Only resume and pause drive sessions; these other lifecycle callbacks do nothing.
     */
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}

    companion object {
        private const val TAG = "TrackSession"
    }
}
