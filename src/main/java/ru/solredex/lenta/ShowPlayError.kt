/*
 * Shows a short toast with the exception's message; a null message appears as "null".
 */
package ru.solredex.lenta

import android.content.Context
import android.widget.Toast

fun showPlayError(context: Context, e: Exception) {
    Toast.makeText(context, "Ошибка: ${e.message}", Toast.LENGTH_SHORT).show()
}
