/*
 * Binds a context and video into a no-argument callback; each call passes both to openDetails.
 */
package ru.solredex.lenta

import android.content.Context

internal class OpenDetailsAction(
    private val context: Context,
    private val video: VideoItem,
) : () -> Unit {
    override fun invoke() {
        openDetails(context, video)
    }
}
