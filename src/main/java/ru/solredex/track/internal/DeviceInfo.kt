/*
 * Reads device metadata from Android settings, Build and the default locale, turning thrown
 * exceptions into a fallback value. AuthManager sends getAndroidId in its registration request.
 */
package ru.solredex.track.internal

import android.content.Context
import android.os.Build
import android.provider.Settings
import java.util.Locale

/**
 * Сбор метаданных устройства.
 *
 * getAndroidId и getDeviceModel возвращают null при ошибке,
 * getLocale — "unknown".
 */
object DeviceInfo {

    fun getAndroidId(context: Context): String? {
        return try {
            val id = Settings.Secure.getString(
                context.contentResolver, Settings.Secure.ANDROID_ID
            )
            // A null value, an empty value or this one fixed value all come back as null, so
            // callers see no id.
            if (id.isNullOrEmpty() || id == "9774d56d682e549c") null else id
        } catch (_: Exception) {
            null
        }
    }

    fun getDeviceModel(): String? {
        return try {
            val manufacturer = Build.MANUFACTURER
            val model = Build.MODEL
            // Model "Acme X1" with manufacturer "Acme" stays "Acme X1", while model "X1" becomes
            // "Acme X1".
            if (model.startsWith(manufacturer, ignoreCase = true)) model
            else "$manufacturer $model"
        } catch (_: Exception) {
            null
        }
    }

    /**
     * A null RELEASE gives "unknown".
     */
    fun getOsVersion(): String = Build.VERSION.RELEASE ?: "unknown"

    fun getLocale(): String {
        return try {
            val loc = Locale.getDefault()
            "${loc.language}-${loc.country}"
        } catch (_: Exception) {
            "unknown"
        }
    }
}
