/*
 * Binds a context and video into a no-argument callback; each call passes both to openDownload.
 */
package ru.solredex.lenta

import android.content.Context

internal class OpenDownloadAction(
    private val context: Context,
    private val video: VideoItem,
) : () -> Unit {
    override fun invoke() {
        openDownload(context, video)
    }
}
