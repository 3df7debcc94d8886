package ru.solredex.lenta

/**
 * Shows a short toast telling the user the file was not found.
 */
private suspend fun showFileNotFound(context: android.content.Context) {
    android.widget.Toast.makeText(context, "Файл не найден", android.widget.Toast.LENGTH_SHORT).show()
}
