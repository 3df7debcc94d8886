package ru.solredex.lenta

/**
 * Shows a long toast reporting a sharing failure with the exception's message, which is printed as
 * "null" when absent.
 */
private suspend fun showShareError(
    context: android.content.Context,
    e: Exception,
) {
    android.widget.Toast.makeText(
        context,
        "Ошибка при пересылке: ${e.message}",
        android.widget.Toast.LENGTH_LONG,
    ).show()
}
