/*
 * Decodes a video's thumbnail into the given Compose state, reading thumbnailPath when set or else
 * the same-named .jpg beside the video file.
 */
package ru.solredex.lenta

import java.io.File

private suspend inline fun loadThumbnail(
    video: DownloadedVideo,
    thumbnailBitmap: androidx.compose.runtime.MutableState<android.graphics.Bitmap?>,
) {
    try {
        when {
            video.thumbnailPath != null -> {
                val thumbFile = File(video.thumbnailPath)
                // When the file is missing, the state keeps whatever bitmap it already held.
                if (thumbFile.exists()) {
                    // BitmapFactory.decodeFile returns null for an undecodable file, which clears
                    // the state.
                    thumbnailBitmap.value = android.graphics.BitmapFactory.decodeFile(video.thumbnailPath)
                }
            }
            else -> {
                val thumbFile = File(video.file.parent, "${video.file.nameWithoutExtension}.jpg")
                if (thumbFile.exists()) {
                    thumbnailBitmap.value = android.graphics.BitmapFactory.decodeFile(thumbFile.absolutePath)
                }
            }
        }
    } catch (e: Exception) {
        // Errors are only logged, and the state is left unchanged.
        android.util.Log.e("DownloadedMovies", "Error loading thumbnail", e)
    }
}
