/*
 * Builds one cell of a Compose lazy grid: the video at the given position goes to VideoCard with
 * three callbacks, one adding the author's videos to favorites in a coroutine and two passing the
 * video URL to LinkProvider.
 */
package ru.solredex.lenta

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class AuthorsGridItem(
    private val items: List<VideoItem>,
    private val context: Context,
    private val scope: CoroutineScope,
    private val isTV: Boolean
) {

    @Composable
    operator fun invoke(lazyGridItemScope: LazyGridItemScope, index: Int) {
        // index must lie within items, or the list lookup throws.
        val vid = items[index]
        VideoCard(
            vid,
            remember(context, vid, scope) {
                {
                    scope.launch {
                        FavoritesManager.fetchAndAddAuthorVideos(vid.authorName, context)
                        // Runs only after the fetch returns without throwing.
                        Toast.makeText(context, "Все видео автора добавлены в избранное", Toast.LENGTH_SHORT).show()
                    }
                }
            },
            remember(context, vid) {
                { LinkProvider.openYouTube(context, vid.videoUrl) }
            },
            remember(context, vid) {
                { LinkProvider.openTelegram(context, vid.videoUrl) }
            },
            isTV
        )
    }
}
