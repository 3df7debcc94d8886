/*
 * Offers the same three actions as the button column, but as dropdown items. It is an extension on
 * ColumnScope, so it can be called inside DropdownMenu content. Each item sets showMenu to false
 * before running its action.
 */
package ru.solredex.lenta

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun ColumnScope.DownloadedVideoCardMenuItems(
    onPlay: () -> Unit,
    onShare: () -> Unit,
    showMenu: MutableState<Boolean>,
    showDeleteConfirm: MutableState<Boolean>,
) {
    DropdownMenuItem(
        text = { Text("Перейти к просмотру") },
        onClick = {
            showMenu.value = false
            onPlay()
        }
    )

    DropdownMenuItem(
        text = { Text("Поделиться") },
        onClick = {
            showMenu.value = false
            onShare()
        }
    )

    // As with the delete button, this item only raises showDeleteConfirm; the deletion itself is
    // left to that confirmation.
    DropdownMenuItem(
        text = { Text("Удалить") },
        onClick = {
            showMenu.value = false
            showDeleteConfirm.value = true
        }
    )
}
