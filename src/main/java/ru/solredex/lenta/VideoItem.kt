/*
 * Plain data record for one video; being a data class gives value equality, copy and destructuring
 * over all ten fields.
 */
package ru.solredex.lenta

data class VideoItem(
    val id: String,
    val title: String,
    val videoUrl: String,
    val thumbnailUrl: String,
    val authorName: String,
    val description: String,
    val duration: Int,
    val hits: Long,
    val publicationDate: String,
    val isAdult: Boolean
)
