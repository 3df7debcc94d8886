package ru.solredex.lenta

import android.content.Context
import android.provider.Settings
import java.net.HttpURLConnection

/**
 * The device headers sent with every content API request, the same that the player's statistics
 * ping sends. They are gathered once, on the first init.
 */
object ApiHeaders {
    private var headers: Map<String, String>? = null

    fun init(context: Context) {
        if (headers != null) return
        val pm = context.packageManager
        val version = try { pm.getPackageInfo(context.packageName, 0).versionName } catch (_: Exception) { null }
        headers = mapOf(
            "X-App-Name" to context.applicationInfo.loadLabel(pm).toString(),
            "X-App-Version" to (version ?: "1.0"),
            "X-Device-ID" to (Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown"),
            "X-Platform" to "Android",
            "X-Device-Model" to android.os.Build.MODEL,
            "X-Device-Manufacturer" to android.os.Build.MANUFACTURER
        )
    }

    fun apply(connection: HttpURLConnection) {
        headers?.forEach { (name, value) -> connection.setRequestProperty(name, value) }
    }
}
