/*
 * Binds a context, video and coroutine scope into a no-argument callback that forwards them to
 * playVideo.
 */
package ru.solredex.lenta

import android.content.Context
import kotlinx.coroutines.CoroutineScope

internal class PlayFeedVideoAction(
    private val context: Context,
    private val video: VideoItem,
    private val scope: CoroutineScope,
) : () -> Unit {
    override fun invoke() {
        // The scope is the one given at construction, so every invocation uses that same scope.
        playVideo(context, video, scope)
    }
}
