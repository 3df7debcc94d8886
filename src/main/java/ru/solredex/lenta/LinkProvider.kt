package ru.solredex.lenta

import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * Opens a link in the named app when it is installed, else in whatever handles it.
 */
object LinkProvider {
    fun openYouTube(context: Context, url: String) = open(context, url, "com.google.android.youtube")

    fun openTelegram(context: Context, url: String) = open(context, url, "org.telegram.messenger")

    private fun open(context: Context, url: String, appPackage: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        if (context.packageManager.getLaunchIntentForPackage(appPackage) != null) intent.setPackage(appPackage)
        context.startActivity(intent)
    }
}
