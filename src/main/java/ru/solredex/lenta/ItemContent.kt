/*
 * Renders one cell of a lazy grid of videos: the grid calls invoke with an index, and the video at
 * that index gets a card wired to play, details and download actions.
 */
package ru.solredex.lenta

import android.content.Context
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import kotlinx.coroutines.CoroutineScope

class ItemContent(
    private val items: List<VideoItem>,
    private val context: Context,
    private val scope: CoroutineScope,
    private val isTV: Boolean
) : @Composable (LazyGridItemScope, Int) -> Unit {

    @Composable
    override fun invoke(itemScope: LazyGridItemScope, index: Int) {
        // The index must lie within items, so the grid's item count has to match this list's size
        // or this throws.
        val video = items[index]
        VideoCard(
            video = video,
            onPlay = { playVideoWithYtdlp(context, video, scope) },
            onDetails = { openDetails(context, video) },
            onDownload = { openDownload(context, video) },
            isTV = isTV
        )
    }
}
