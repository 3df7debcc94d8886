package ru.solredex.lenta

import java.io.File
import kotlin.io.nameWithoutExtension

/**
 * Leaves the state untouched if the file is absent. A file that cannot be decoded sets it to null.
 */
private suspend inline fun loadThumbnail(
    video: DownloadedVideo,
    thumbnailBitmap: androidx.compose.runtime.MutableState<android.graphics.Bitmap?>,
) {
    try {
        when {
            // A stored path that no longer exists does not fall back to the sibling .jpg.
            video.thumbnailPath != null -> {
                val thumbFile = File(video.thumbnailPath)
                if (thumbFile.exists()) {
                    val bitmap = android.graphics.BitmapFactory.decodeFile(video.thumbnailPath)
                    thumbnailBitmap.value = bitmap
                }
            }
            else -> {
                val thumbFile = File(video.file.parent, "${video.file.nameWithoutExtension}.jpg")
                if (thumbFile.exists()) {
                    val bitmap = android.graphics.BitmapFactory.decodeFile(thumbFile.absolutePath)
                    thumbnailBitmap.value = bitmap
                }
            }
        }
    } catch (e: Exception) {
        android.util.Log.e("DownloadedMovies", "Error loading thumbnail", e)
    }
}
