/*
 * Adds three entries, play, details and download, inside an open dropdown menu's column; each one
 * closes the menu through the shared showMenu state before calling its callback.
 */
package ru.solredex.lenta

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Needs ColumnScope, so it can only be called inside a menu's content lambda; the caller owns
 * showMenu and opens it.
 */
@Composable
fun ColumnScope.VideoCardMenu(onPlay: () -> Unit, onDetails: () -> Unit, onDownload: () -> Unit, showMenu: MutableState<Boolean>) {
    DropdownMenuItem(
        text = { Text("Воспроизвести") },
        onClick = {
            showMenu.value = false
            onPlay()
        }
    )
    DropdownMenuItem(
        text = { Text("Подробнее") },
        onClick = {
            showMenu.value = false
            onDetails()
        }
    )
    DropdownMenuItem(
        text = { Text("Скачать") },
        onClick = {
            showMenu.value = false
            onDownload()
        }
    )
}
