/*
 * Back icon button for the downloaded-movies screen that closes the hosting activity when pressed.
 */
package ru.solredex.lenta

import androidx.activity.ComponentActivity
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * Называемый объект для кнопки назад
 */
internal class DownloadedMoviesScreenBackButton(private val context: android.content.Context) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Оптимизация: кэшируем функцию назад
        val onBackClick = remember(context) {
            {
                (context as? ComponentActivity)?.finish()
                // The safe call makes the expression Unit?, so this explicit Unit keeps the lambda
                // typed () -> Unit for onClick. If context is not a ComponentActivity, the click
                // does nothing.
                Unit
            }
        }
        IconButton(
            onClick = onBackClick
        ) {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "Назад",
            )
        }
    }
}
