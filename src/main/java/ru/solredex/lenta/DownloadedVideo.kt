package ru.solredex.lenta

import java.io.File

/**
 * A video file in Download/lenta; dateAdded is the file's modification time.
 */
data class DownloadedVideo(
    val file: File,
    val thumbnailPath: String?,
    val title: String,
    val fileSize: Long,
    val dateAdded: Long
)
