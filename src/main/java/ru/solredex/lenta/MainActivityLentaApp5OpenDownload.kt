package ru.solredex.lenta

import android.content.Context

/**
 * Zero-argument callback that opens the download screen for the captured video.
 */
internal class MainActivityLentaApp5OpenDownload(
    private val context: Context,
    private val video: VideoItem,
) : Function0<Unit> {
    override fun invoke() {
        openDownload(context, video)
    }
}
