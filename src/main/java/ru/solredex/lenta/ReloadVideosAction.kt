/*
 * No-argument callback that bundles the scope, refreshing flag, context and list state that
 * loadDownloadedVideos takes. DeleteVideoAction builds one to hand to deleteDownloadedVideo.
 */
package ru.solredex.lenta

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class ReloadVideosAction(private val scope: CoroutineScope, private val isRefreshing: MutableState<Boolean>, private val context: Context, private val videos: MutableState<List<DownloadedVideo>>) : () -> Unit {
    override fun invoke() {
        loadDownloadedVideos(scope, isRefreshing, context, videos)
    }
}
