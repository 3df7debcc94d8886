package ru.solredex.lenta

import android.content.Context

/**
 * Zero-argument callback that opens details for the captured video.
 */
internal class MainActivityLentaApp5OpenDetails(
    private val context: Context,
    private val video: VideoItem,
) : Function0<Unit> {
    override fun invoke() {
        openDetails(context, video)
    }
}
