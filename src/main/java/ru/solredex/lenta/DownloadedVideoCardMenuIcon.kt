/*
 * Draws the white three-dot menu icon for a downloaded video card, 28dp when isTV is true and 20dp
 * otherwise. It has no click handling, so any tap or focus behavior comes from its container.
 */
package ru.solredex.lenta

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun DownloadedVideoCardMenuIcon(
    isTV: Boolean,
) {
    Icon(
        imageVector = Icons.Default.MoreVert,
        contentDescription = "Меню",
        tint = Color.White,
        modifier = Modifier.size(if (isTV) 28.dp else 20.dp)
    )
}
