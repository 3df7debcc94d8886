package ru.solredex.lenta

/**
 * An author of the content API's authors list; avatarUrl is null when the API sends none.
 */
data class AuthorItem(
    val id: Int,
    val name: String,
    val avatarUrl: String?,
    val videoCount: Int,
    val totalViews: Long
)
