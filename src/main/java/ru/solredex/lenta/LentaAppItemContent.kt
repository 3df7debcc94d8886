/*
 * Renders one cell of a lazy video grid. invoke looks up the VideoItem by index and shows a
 * VideoCard wired to three actions. Play goes through playVideo with the coroutine scope, details
 * opens the video URL in an external viewer, and onDownload receives the share action, which sends
 * the title and URL through the system chooser. Each remembered lambda keeps the same instance
 * across recompositions until its keys change.
 */
package ru.solredex.lenta

import android.content.Intent
import android.net.Uri
import android.content.Context
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope

class LentaAppItemContent(
    private val items: List<VideoItem>,
    private val context: Context,
    private val coroutineScope: CoroutineScope,
    private val isTV: Boolean
) {
    @Composable
    operator fun invoke(itemScope: LazyGridItemScope, idx: Int) {
        // The index must lie within items, or the list access throws.
        val item = items[idx]
        val onVideoClick = remember(
            context, item, coroutineScope
        ) {
            {
                playVideo(context, item, coroutineScope)
            }
        }
        val onOpenInBrowser = remember(
            context, item
        ) {
            { openInBrowser(context, item) }
        }
        val onShareVideo = remember(
            context, item
        ) {
            { shareVideo(context, item) }
        }
        VideoCard(
            video = item,
            onPlay = onVideoClick,
            onDetails = onOpenInBrowser,
            onDownload = onShareVideo,
            isTV = isTV
        )
    }
}

fun openInBrowser(context: Context, video: VideoItem) {
    // FLAG_ACTIVITY_NEW_TASK is required when context is not an Activity, for example the
    // application context.
    context.startActivity(
        Intent(Intent.ACTION_VIEW, Uri.parse(video.videoUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    )
}

fun shareVideo(context: Context, video: VideoItem) {
    val send = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, "${video.title}\n${video.videoUrl}")
    }
    context.startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}
