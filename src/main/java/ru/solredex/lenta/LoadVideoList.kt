/*
 * Lists the video files in the "lenta" folder of the public Downloads directory, newest first by
 * last-modified time. For each file it looks up a thumbnail path in the "DownloadedVideos"
 * preferences and falls back to a same-named .jpg in the folder.
 */
package ru.solredex.lenta

import android.os.Environment
import java.io.File

suspend fun loadVideoList(context: android.content.Context): List<DownloadedVideo> {
    val downloadsDir =
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
    val lentaDir = File(downloadsDir, "lenta")
    val videosPrefs = context.getSharedPreferences("DownloadedVideos", android.content.Context.MODE_PRIVATE)

    if (!lentaDir.exists() || !lentaDir.isDirectory) {
        return emptyList()
    }

    // Matching ignores case, so "CLIP.MP4" is included, and subdirectories are skipped. A null
    // result from listFiles gives an empty list.
    val videoFiles = lentaDir.listFiles { file ->
        file.isFile && file.extension.lowercase() in listOf("mp4", "mkv", "avi", "mov", "m4v", "webm")
    } ?: return emptyList()

    return videoFiles.map { file ->
        var thumbPath: String? = null
        // Every preference entry is scanned again for each file, so the work grows with files
        // times entries.
        val allEntries = videosPrefs.all
        for ((_, value) in allEntries) {
            try {
                val json = org.json.JSONObject(value.toString())
                if (json.optString("video_path") == file.absolutePath) {
                    // optString yields "" for a missing key. takeIf turns that into null, so the
                    // .jpg fallback still runs.
                    thumbPath = json.optString("thumbnail_path").takeIf { it.isNotEmpty() }
                    break
                }
            } catch (_: Exception) {
            }
        }

        if (thumbPath == null) {
            // For example, "clip.mp4" looks for "clip.jpg" in the same folder.
            val thumbFile = File(lentaDir, "${file.nameWithoutExtension}.jpg")
            if (thumbFile.exists()) {
                thumbPath = thumbFile.absolutePath
            }
        }

        DownloadedVideo(
            file = file,
            thumbnailPath = thumbPath,
            title = file.nameWithoutExtension,
            fileSize = file.length(),
            dateAdded = file.lastModified(),
        )
    }.sortedByDescending { it.dateAdded }
}
