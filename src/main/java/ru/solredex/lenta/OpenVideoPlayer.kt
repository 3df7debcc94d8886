/*
 * Forwards to openPlayer with the source fixed as "rutube"; note the reordered arguments.
 */
package ru.solredex.lenta

import android.content.Context

fun openVideoPlayer(context: Context, video: VideoItem, directUrl: String) {
    openPlayer(context, video, directUrl, "rutube")
}
