package ru.solredex.lenta

import android.content.Context

/**
 * Favourite videos, kept as their URLs in the "LentaFavorites" preferences.
 */
object FavoritesManager {
    /** Finds the author's videos through the content API's search and adds them all. */
    suspend fun fetchAndAddAuthorVideos(author: String, context: Context) {
        loadVideosFromApi(context, "search", 1, author, onResult = { videos, _ ->
            val prefs = context.getSharedPreferences("LentaFavorites", Context.MODE_PRIVATE)
            val saved = prefs.getStringSet("videos", emptySet()).orEmpty() + videos.map { it.videoUrl }
            prefs.edit().putStringSet("videos", saved).apply()
        })
    }
}
