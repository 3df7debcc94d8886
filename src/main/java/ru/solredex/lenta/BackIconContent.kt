/*
 * Supplies a back-arrow icon button as a composable lambda object that runs onBack when tapped.
 */
package ru.solredex.lenta

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

private class BackIconContent(
    private val onBack: () -> Unit
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        IconButton(onClick = onBack) {
            // The arrow is auto-mirrored, so it flips in right-to-left layouts, and its localized
            // description is read by screen readers.
            Icon(
                Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = stringResource(R.string.back)
            )
        }
    }
}
