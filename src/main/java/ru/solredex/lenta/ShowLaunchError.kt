/*
 * Shows a short, fixed launch-error toast in the given context.
 */
package ru.solredex.lenta

import android.content.Context
import android.widget.Toast

fun showLaunchError(context: Context) {
    Toast.makeText(context, "Ошибка запуска", Toast.LENGTH_SHORT).show()
}
