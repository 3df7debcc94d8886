/*
 * Top bar actions for the downloaded-movies screen. While the shared isRefreshing flag is set,
 * they show a spinner. Otherwise they show a refresh button that calls loadDownloadedVideos with
 * the same scope, context, flag and list state.
 */
package ru.solredex.lenta

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

/**
 * Называемый объект для действий верхней панели
 */
internal class DownloadedMoviesTopBarActions(
    private val scope: CoroutineScope,
    private val context: android.content.Context,
    private val isRefreshing: MutableState<Boolean>,
    private val videos: MutableState<List<DownloadedVideo>>
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        // Reading isRefreshing.value here subscribes this composable to the flag, so it recomposes
        // when the flag flips and swaps the button and the spinner.
        if (isRefreshing.value) {
            // The spinner is fixed at 24 dp and takes the icon button's place.
            CircularProgressIndicator(
                modifier = Modifier.size(24.dp),
                color = MaterialTheme.colorScheme.primary
            )
        } else {
            // Оптимизация: кэшируем функцию загрузки
            val onReload = remember(scope, context) {
                {
                    // The remembered lambda is rebuilt only when scope or context changes, and it
                    // uses the isRefreshing and videos held by this instance.
                    loadDownloadedVideos(scope, isRefreshing, context, videos)
                }
            }
            IconButton(
                onClick = onReload
            ) {
                Icon(
                    imageVector = Icons.Default.Refresh,
                    contentDescription = "Обновить"
                )
            }
        }
    }
}
