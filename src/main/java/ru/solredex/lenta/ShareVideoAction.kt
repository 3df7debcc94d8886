/*
 * Share callback that binds one downloaded video, the coroutine scope and the context for
 * shareDownloadedVideo.
 */
package ru.solredex.lenta

import android.content.Context
import kotlinx.coroutines.CoroutineScope

internal class ShareVideoAction(private val video: DownloadedVideo, private val scope: CoroutineScope, private val context: Context) : () -> Unit {
    override fun invoke() {
        shareDownloadedVideo(scope, context, video)
    }
}
