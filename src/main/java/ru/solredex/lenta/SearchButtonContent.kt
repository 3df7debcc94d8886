/*
 * Shows a search button next to the query field; a press hands the caller's keyboard controller,
 * focus manager, coroutine scope, grid state and every search state holder to performSearch, with
 * false as the last argument. The class only keeps references to these caller-owned holders, so
 * any change made through them is seen by the caller.
 */
package ru.solredex.lenta

import android.content.Context
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

private class SearchButtonContent(
    private val keyboardController: SoftwareKeyboardController?,
    private val focusManager: FocusManager,
    private val scope: CoroutineScope,
    private val gridState: LazyGridState,
    private val context: Context,
    private val searchQuery: MutableState<String>,
    private val isLoading: MutableState<Boolean>,
    private val currentPage: MutableIntState,
    private val totalPages: MutableIntState,
    private val videoList: MutableState<List<VideoItem>>
) : @Composable () -> Unit {

    /**
     * Because searchQuery.value is read during composition, this recomposes on each edit of the
     * query, so the button appears and disappears as the user types.
     */
    @Composable
    override fun invoke() {
        // The search button is only shown once a query has been typed
        if (searchQuery.value.isNotEmpty()) {
            // The onClick lambda reads nothing itself, so performSearch gets the state holders and
            // sees their values at click time.
            Button(
                onClick = {
                    performSearch(
                        keyboardController, focusManager, scope, searchQuery, isLoading,
                        currentPage, totalPages, gridState, context, videoList, false
                    )
                },
                modifier = Modifier.padding(end = 4.dp),
                contentPadding = PaddingValues(horizontal = 12.dp)
            ) {
                // The label comes from string resources, so it follows the device locale.
                Text(stringResource(R.string.search_btn))
            }
        }
    }
}
