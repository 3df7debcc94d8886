/*
 * Deletes a downloaded video, its thumbnail, its entry in the "DownloadedVideos" preferences and
 * its MediaStore row. The thumbnail is found at thumbnailPath when set, otherwise as the
 * same-named .jpg beside the video. Only the video and thumbnail deletions decide the result.
 */
package ru.solredex.lenta

import android.util.Log
import java.io.File

suspend fun deleteVideoFile(
    video: DownloadedVideo,
    context: android.content.Context,
): Boolean {
    return try {
        val videoDeleted = video.file.delete()
        val thumbDeleted = if (video.thumbnailPath != null) {
            val thumb = File(video.thumbnailPath)
            // A thumbnail that does not exist counts as deleted, so it cannot make the result
            // false.
            if (thumb.exists()) thumb.delete() else true
        } else {
            val thumb = File(video.file.parent, "${video.file.nameWithoutExtension}.jpg")
            if (thumb.exists()) thumb.delete() else true
        }

        val videosPrefs = context.getSharedPreferences("DownloadedVideos", android.content.Context.MODE_PRIVATE)
        val allEntries = videosPrefs.all
        // Each value is parsed as JSON. Only the first entry whose video_path equals the file's
        // absolute path is removed. Unparsable entries are skipped.
        for ((key, value) in allEntries) {
            try {
                val json = org.json.JSONObject(value.toString())
                if (json.optString("video_path") == video.file.absolutePath) {
                    videosPrefs.edit().remove(key).apply()
                    break
                }
            } catch (_: Exception) {
            }
        }

        try {
            // Removes MediaStore rows whose _data column equals the file path. A failure here is
            // ignored.
            context.contentResolver.delete(
                android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                "_data=?",
                arrayOf(video.file.absolutePath),
            )
        } catch (_: Exception) {
        }
        videoDeleted && thumbDeleted
    } catch (e: Exception) {
        // Any other exception, such as one thrown by File.delete, is logged and reported as false.
        Log.e("DownloadedMovies", "Error deleting video", e)
        false
    }
}
