/*
 * Shows a short, fixed toast when video data can't be obtained.
 */
package ru.solredex.lenta

import android.content.Context
import android.widget.Toast

fun showVideoDataError(context: Context) {
    Toast.makeText(context, "Не удалось получить данные видео", Toast.LENGTH_SHORT).show()
}
