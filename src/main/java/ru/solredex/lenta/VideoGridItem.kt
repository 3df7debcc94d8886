package ru.solredex.lenta

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope

/**
 * Выделенный лямбда-класс для элемента сетки
 */
internal class VideoGridItem(
    private val videos: List<DownloadedVideo>,
    private val context: android.content.Context,
    private val scope: CoroutineScope,
    private val isTV: Boolean,
    private val isRefreshing: MutableState<Boolean>,
    private val videosState: MutableState<List<DownloadedVideo>>
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyGridItemScope, index: Int) {
        // index must be valid for videos, the list snapshot passed in; videosState is the mutable
        // state handed on to delete.
        val video = videos[index]
        // Кэшируем действия карточки
        val onPlay = remember(video, context) { PlayVideoAction(video, context) }
        // Handlers are rebuilt only when video, scope or context changes, so an unchanged card
        // keeps the same instances.
        val onShare = remember(video, scope, context) {
            ShareVideoAction(video, scope, context)
        }
        val onDelete = remember(video, scope, context) {
            DeleteVideoAction(video, scope, isRefreshing, context, videosState)
        }

        DownloadedVideoCard(
            video = video,
            onPlay = onPlay,
            onShare = onShare,
            onDelete = onDelete,
            isTV = isTV,
        )
    }
}
