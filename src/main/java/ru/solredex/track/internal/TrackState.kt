package ru.solredex.track.internal

import android.content.Context
import kotlinx.coroutines.sync.Mutex
import ru.solredex.track.TrackConfig

/**
 * Shared state across all SDK components.
 *
 * This object is created when the SDK is initialized and lives for the duration of the process.
 */
internal class TrackState(
    val appContext: Context,
    val config: TrackConfig,
    val authManager: AuthManager,
    val eventStore: EventStore
) {
    val uploadMutex: Mutex = Mutex()

    fun isRegistered(): Boolean = authManager.isRegistered

    companion object {
        @Volatile
        private var instance: TrackState? = null

        fun init(context: Context, config: TrackConfig): TrackState {
            val appContext = context.applicationContext
            // The first call wins. A later call with a different config still returns the first
            // instance.
            return instance ?: synchronized(this) {
                instance ?: run {
                    val authManager = AuthManager(appContext, config)
                    val eventStore = EventStore(appContext)
                    instance = TrackState(appContext, config, authManager, eventStore)
                    instance!!
                }
            }
        }

        /**
         * Returns null until init has run. The context argument is not used.
         */
        fun get(context: Context): TrackState? = instance
    }
}
