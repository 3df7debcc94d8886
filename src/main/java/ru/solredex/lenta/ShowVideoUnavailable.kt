/*
 * Shows a short, fixed toast saying the video is unavailable.
 */
package ru.solredex.lenta

import android.content.Context
import android.widget.Toast

fun showVideoUnavailable(context: Context) {
    Toast.makeText(context, "Видео недоступно", Toast.LENGTH_SHORT).show()
}
