/*
 * Play callback bound to one downloaded video and its context.
 */
package ru.solredex.lenta

import android.content.Context

internal class PlayVideoAction(private val video: DownloadedVideo, private val context: Context) : () -> Unit {
    override fun invoke() {
        playDownloadedVideo(context, video)
    }
}
