/*
 * Shows a full-width column of three actions for a downloaded video card: watch, share and delete.
 * Each button first sets showMenu to false and then acts. Focus is written into caller-owned
 * flags, and those flags are read back to draw the outline, so focus tracking and drawing share
 * the same state. Delete never removes anything here; it only sets showDeleteConfirm so a separate
 * confirmation step decides.
 */
package ru.solredex.lenta

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * All five MutableState holders belong to the caller, which keeps menu, confirmation and focus
 * state alive outside this composable. buttonShape is passed both as the button shape and as the
 * border shape, so the outline follows the same rounded corners.
 */
@Composable
internal fun DownloadedVideoCardActions(
    onPlay: () -> Unit,
    buttonShape: RoundedCornerShape,
    onShare: () -> Unit,
    showMenu: MutableState<Boolean>,
    playFocused: MutableState<Boolean>,
    shareFocused: MutableState<Boolean>,
    showDeleteConfirm: MutableState<Boolean>,
    deleteFocused: MutableState<Boolean>,
) {
    // spacedBy(12.dp) puts 12dp between buttons only, with no padding before the first or after
    // the last.
    Column( modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp) ) {
        // The focused button gets a white outline
        Button(
            onClick = {
                showMenu.value = false
                onPlay()
            },
            modifier = Modifier
                .fillMaxWidth()
                .onFocusChanged { playFocused.value = it.isFocused }
                .border(
                    if (playFocused.value) 4.dp else 0.dp,
                    if (playFocused.value) Color.White else Color.Transparent,
                    buttonShape,
                ),
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF2196F3)),
            shape = buttonShape,
        ) {
            Text(
                "Перейти к просмотру",
                color = Color.White,
                fontSize = 20.sp,
            )
        }

        // Share follows the watch button's pattern. Because it writes shareFocused, only the
        // button that holds focus at a given moment has its flag true and gets the 4dp white
        // border.
        Button(
            onClick = {
                showMenu.value = false
                onShare()
            },
            modifier = Modifier
                .fillMaxWidth()
                .onFocusChanged { shareFocused.value = it.isFocused }
                .border(
                    if (shareFocused.value) 4.dp else 0.dp,
                    if (shareFocused.value) Color.White else Color.Transparent,
                    buttonShape,
                ),
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF4CAF50)),
            shape = buttonShape,
        ) {
            Text(
                "Поделиться",
                color = Color.White,
                fontSize = 20.sp,
            )
        }

        // Only the order differs from the other buttons: the menu closes, then showDeleteConfirm
        // becomes true. Nothing is deleted until whatever observes that flag acts on it.
        Button(
            onClick = {
                showMenu.value = false
                showDeleteConfirm.value = true
            },
            modifier = Modifier
                .fillMaxWidth()
                .onFocusChanged { deleteFocused.value = it.isFocused }
                .border(
                    if (deleteFocused.value) 4.dp else 0.dp,
                    if (deleteFocused.value) Color.White else Color.Transparent,
                    buttonShape,
                ),
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFF44336)),
            shape = buttonShape,
        ) {
            // The label stays white on all three colored containers, so only the container color
            // distinguishes watch, share and delete.
            Text(
                "Удалить",
                color = Color.White,
                fontSize = 20.sp,
            )
        }
    }
}
