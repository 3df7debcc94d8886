/*
 * Binds one downloaded video and the shared screen state into a no-argument delete callback, and
 * gives deleteDownloadedVideo a reload action built from that same state.
 */
package ru.solredex.lenta

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class DeleteVideoAction(private val video: DownloadedVideo, private val scope: CoroutineScope, private val isRefreshing: MutableState<Boolean>, private val context: Context, private val videos: MutableState<List<DownloadedVideo>>) : () -> Unit {
    override fun invoke() {
        deleteDownloadedVideo(scope, context, video, ReloadVideosAction(scope, isRefreshing, context, videos))
    }
}
