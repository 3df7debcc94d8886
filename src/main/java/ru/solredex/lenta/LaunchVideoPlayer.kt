/*
 * Opens PlayerActivity when the URL looks usable, passing the video's id, URL, title and
 * description as extras; otherwise it logs the value and shows a toast.
 */
package ru.solredex.lenta

import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.Toast

fun launchVideoPlayer(directUrl: String, context: Context, video: VideoItem) {
    // An empty string, anything starting with "ERROR", or exactly "None" counts as a failure.
    if (directUrl.isNotEmpty() && !directUrl.startsWith("ERROR") && directUrl != "None") {
        val intent = Intent(context, PlayerActivity::class.java).apply {
            putExtra("VIDEO_ID", video.id)
            putExtra("VIDEO_URL", directUrl)
            putExtra("VIDEO_TITLE", video.title)
            putExtra("VIDEO_DESC", video.description)
            // NEW_TASK allows starting from a non-Activity context; CLEAR_TOP removes activities
            // above an existing PlayerActivity.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        context.startActivity(intent)
    } else {
        Log.e("Lenta", "Extraction failed. Python returned: $directUrl")
        Toast.makeText(context, "Видео недоступно", Toast.LENGTH_SHORT).show()
    }
}
