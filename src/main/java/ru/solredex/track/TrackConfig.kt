package ru.solredex.track

/**
 * Настройки SDK: куда отправлять события, чем подписывать регистрацию и как часто выгружать.
 * uploadIntervalMinutes не меньше 15 — минимальный период WorkManager.
 */
data class TrackConfig(
    val packageName: String,
    val appVersion: String,
    val baseUrl: String,
    val buildSecret: String,
    val debugLogging: Boolean = false,
    val uploadIntervalMinutes: Long = 15,
    val sessionTimeoutSeconds: Long = 30,
    val maxBatchSize: Int = 100,
)
