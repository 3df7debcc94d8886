/*
 * A WorkManager coroutine worker sends stored tracking events to the server in batches. It holds
 * the shared upload mutex so that only one upload runs at a time. A batch is deleted after a
 * success or a client error. After a server or network error, its retry count is raised, the loop
 * stops and WorkManager is asked to retry. Events handed to deleteFailed with the retry limit are
 * purged at the end of every run that does not fail outright.
 */
package ru.solredex.track.internal

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import kotlinx.coroutines.sync.withLock

internal class TrackUploadWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    companion object {
        private const val TAG = "TrackWorker"
        private const val MAX_RETRIES = 10
    }

    override suspend fun doWork(): Result {
        val state = TrackState.get(applicationContext)
        if (state == null) {
            Log.w(TAG, "TrackState not initialized, skipping work")
            // Success rather than failure or retry, so WorkManager does not reschedule this run
            // when there is no state.
            return Result.success()
        }

        // Prevent parallel execution
        state.uploadMutex.withLock {
            // Returning from inside withLock still releases the mutex, because withLock unlocks in
            // a finally block.
            return doUpload(state)
        }
    }

    private suspend fun doUpload(state: TrackState): Result {
        if (!state.isRegistered()) {
            log(state, "Not registered yet, skipping upload")
            return Result.success()
        }

        val eventStore = state.eventStore
        val authManager = state.authManager
        val config = state.config

        val totalCount = eventStore.count()
        if (totalCount == 0) {
            log(state, "No events to upload")
            return Result.success()
        }

        log(state, "Uploading $totalCount events...")

        // Process batches until the store is empty or a retryable error occurs
        var totalSent = 0
        var hadRetryableError = false

        // The loop ends when nextBatch comes back empty, when a retryable error breaks out, or
        // when missing credentials return failure.
        while (true) {
            val batch = eventStore.nextBatch(config.maxBatchSize)
            if (batch.isEmpty()) break

            val appId = authManager.appId
            if (appId == null) {
                logError("appId missing")
                return Result.failure()
            }
            val hmacSecret = authManager.hmacSecret
            if (hmacSecret == null) {
                logError("hmacSecret missing")
                return Result.failure()
            }
            val deviceId = authManager.deviceId

            val uploader = Uploader(
                baseUrl = config.baseUrl,
                appId = appId,
                hmacSecret = hmacSecret,
                appVersion = config.appVersion,
                debugLogging = config.debugLogging,
            )

            val eventIds = batch.map { it.id }

            when (val result = uploader.upload(batch, deviceId)) {
                is UploadResult.Success -> {
                    eventStore.delete(eventIds)
                    // Adds the count the server reports as received, not eventIds.size.
                    totalSent += result.received
                    log(state, "Batch uploaded: ${result.received}")
                }
                is UploadResult.ClientError -> {
                    // Client errors count as permanent, so the batch is deleted rather than
                    // resent; the logged body is cut to 200 characters.
                    logError("Client error ${result.code}, dropping ${eventIds.size} events: ${result.body.take(200)}")
                    eventStore.delete(eventIds)
                }
                is UploadResult.ServerError -> {
                    logError("Server error ${result.code}, will retry later")
                    eventStore.incrementRetry(eventIds)
                    hadRetryableError = true
                    // Stops at the first retryable failure, so the remaining events wait for
                    // WorkManager's backoff.
                    break
                }
                is UploadResult.NetworkError -> {
                    logError("Network error: ${result.cause.message}")
                    eventStore.incrementRetry(eventIds)
                    hadRetryableError = true
                    break
                }
            }
        }

        // Clean up events with too many retries
        val dropped = eventStore.deleteFailed(MAX_RETRIES)
        if (dropped > 0) {
            logError("Dropped $dropped events after $MAX_RETRIES retries")
        }

        log(state, "Upload complete: $totalSent sent, retryable=$hadRetryableError")

        // A run with only client errors still returns success, even though it dropped events.
        return if (hadRetryableError) Result.retry() else Result.success()
    }

    private fun log(state: TrackState, msg: String) {
        // Debug messages appear only when debugLogging is set, while logError always writes.
        if (state.config.debugLogging) Log.d(TAG, msg)
    }

    private fun logError(msg: String) {
        Log.e(TAG, msg)
    }
}
