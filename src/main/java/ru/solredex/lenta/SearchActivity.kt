/*
 * Runs a Compose video search screen. Its query, result list, loading flag and page counters live
 * in remembered state holders. Those holders, not their values, go to the top-level performSearch,
 * which reads and writes them directly. A new search starts from the text field's arrow button,
 * from the keyboard's search action, or once on start if a query is given; it resets to page 1 and
 * replaces the list. Scrolling near the grid's end requests the next page, which is appended. The
 * loading flag turns a second call away while a request is running, and the page counter is raised
 * before a request and lowered if it fails.
 */
package ru.solredex.lenta

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/** Video search; nothing in the app hands it a query, so it starts empty. */
class SearchActivity : ComponentActivity() {
    /**
     * Builds the screen with an empty initial query, so the start-up search effect below never
     * fires from here; the back arrow finishes the activity.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { LentaTheme { SearchScreen(initialQuery = "", onBack = { finish() }) } }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SearchScreen(initialQuery: String, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current

    // The holders are kept alongside the delegated values because performSearch needs the holders
    // themselves to write results back.
    val searchQueryState = remember { mutableStateOf(initialQuery) }
    var searchQuery by searchQueryState
    val videoListState = remember { mutableStateOf<List<VideoItem>>(emptyList()) }
    val videoList by videoListState
    val isLoadingState = remember { mutableStateOf(false) }
    val isLoading by isLoadingState
    // Both counters start at 1, so before any search currentPage < totalPages is false and the
    // load-more effect does nothing.
    val currentPageState = remember { mutableIntStateOf(1) }
    val currentPage by currentPageState
    val totalPagesState = remember { mutableIntStateOf(1) }
    val totalPages by totalPagesState

    val listState = rememberLazyGridState()
    // Read once and kept for the screen's lifetime; it is passed unchanged to ItemContent for
    // every cell.
    val isTV = remember {
        context.packageManager.hasSystemFeature(android.content.pm.PackageManager.FEATURE_LEANBACK)
    }

    // Логика пагинации
    val shouldLoadMore = remember {
        derivedStateOf {
            // Example: with 20 items this turns true once index 16 is the last visible one. With 3
            // items, totalItems - 4 is negative, so any laid-out item makes it true. With no
            // layout info the index falls back to 0.
            val lastVisibleItem = listState.layoutInfo.visibleItemsInfo.lastOrNull()
            val totalItems = listState.layoutInfo.totalItemsCount

            // Если мы прокрутили почти до конца списка
            totalItems > 0 && (lastVisibleItem?.index ?: 0) >= totalItems - 4
        }
    }

    // Forwards every holder to the top-level function so that call sites only choose between a new
    // search and the next page.
    fun performSearch(isNextPage: Boolean = false) = ru.solredex.lenta.performSearch(
        keyboardController, focusManager, scope, searchQueryState, isLoadingState,
        currentPageState, totalPagesState, listState, context, videoListState, isNextPage
    )

    // Keyed on the boolean and on the list's size, so this reruns when a page arrives while the
    // end is still in view. The checks repeat performSearch's own guards so the call is skipped
    // early.
    LaunchedEffect(shouldLoadMore.value, videoList.size) {
        if (shouldLoadMore.value && !isLoading && currentPage < totalPages) {
            // Запускаем поиск для следующей страницы
            performSearch(isNextPage = true)
        }
    }

    // При первой загрузке, если передан начальный запрос, запускаем поиск
    LaunchedEffect(Unit) {
        // SearchActivity passes an empty string, so this only runs when SearchScreen is given a
        // query from elsewhere.
        if (initialQuery.isNotEmpty()) {
            performSearch()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Поиск видео") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                }
            )
        }
    ) { padding ->
        Column(modifier = Modifier.padding(padding).fillMaxSize()) {
            // Typing only updates searchQuery; no request starts until the arrow button or the
            // keyboard's search action is used.
            OutlinedTextField(
                value = searchQuery,
                onValueChange = { searchQuery = it },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                placeholder = { Text("Что ищем?") },
                leadingIcon = { Icon(Icons.Default.Search, null) },
                trailingIcon = {
                    IconButton(onClick = { performSearch() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowForward, contentDescription = null)
                    }
                },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = {
                    performSearch()
                }),
                singleLine = true,
                shape = RoundedCornerShape(12.dp)
            )

            Box(modifier = Modifier.fillMaxSize()) {
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(minSize = 160.dp),
                    modifier = Modifier.fillMaxSize(),
                    state = listState,
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // Each cell is built by calling the lambda returned by ItemContent with this
                    // grid scope and the index.
                    items(videoList.size) { index ->
                        ItemContent(videoList, context, scope, isTV)(this, index)
                    }

                    // Индикатор подгрузки внизу списка
                    if (isLoading && videoList.isNotEmpty()) {
                        // Takes a full row so the spinner sits below the last line of cards rather
                        // than in one cell. It also shows during a new search while old results
                        // are listed, because a new search keeps the old list until its result
                        // arrives.
                        item(span = { GridItemSpan(this.maxLineSpan) }) {
                            Box(modifier = Modifier.fillMaxWidth().padding(16.dp),
                                contentAlignment = Alignment.Center
                            ) {
                                CircularProgressIndicator(strokeWidth = 2.dp)
                            }
                        }
                    }
                }

                // Индикатор первоначальной загрузки
                if (isLoading && videoList.isEmpty()) {
                    // Covers loading with no cards yet, when there is nothing for the footer
                    // spinner to follow.
                    Box(modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center) {
                        CircularProgressIndicator()
                    }
                }

                // Плашка "Ничего не найдено"
                if (!isLoading && videoList.isEmpty() && searchQuery.isNotEmpty()) {
                    // This checks the typed text, not whether a search has run, so it also shows
                    // while a query is typed but not yet searched.
                    Box(modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center) {
                        Text("Ничего не найдено", color = Color.Gray)
                    }
                }
            }
        }
    }
}

/**
 * Starts at most one request and writes its outcome into the given holders; it returns before the
 * network call finishes. A blank query or a running request makes it return at once. A new search
 * resets to page 1, hides the keyboard, clears focus and scrolls to the top. A next-page call asks
 * for currentPage + 1 and appends the result.
 */
fun performSearch(
    keyboardController: SoftwareKeyboardController?,
    focusManager: FocusManager,
    scope: CoroutineScope,
    searchQueryState: MutableState<String>,
    isLoadingState: MutableState<Boolean>,
    currentPageState: MutableIntState,
    totalPagesState: MutableIntState,
    listState: LazyGridState,
    context: Context,
    videoListState: MutableState<List<VideoItem>>,
    isNextPage: Boolean,
) {
    // These are property delegates over the passed holders, so each assignment below updates the
    // caller's Compose state and triggers recomposition.
    val searchQuery by searchQueryState
    var isLoading by isLoadingState
    var currentPage by currentPageState
    var totalPages by totalPagesState
    var videoList by videoListState
    if (searchQuery.isBlank() || isLoading) return
    if (isNextPage) {
        // Pages are 1-based, and currentPage is raised before the request so the call below
        // fetches the next page; a failure lowers it again, so that page is asked for again.
        if (currentPage >= totalPages)
            return
        currentPage++
    } else {
        currentPage = 1 // при новом запросе сбрасываем страницу
        // Закрываем клавиатуру и убираем фокус
        keyboardController?.hide()
        // Only a new search hides the keyboard and drops focus; scroll-triggered pages leave both
        // alone.
        focusManager.clearFocus()
        // Перематываем список наверх
        scope.launch { listState.scrollToItem(0) }
    }
    // Блокируем повторные запросы
    isLoading = true
    // isLoading is set before this launch, so a second call made before the coroutine runs is
    // already turned away by the guard above.
    scope.launch {
        // The page and query are read when the request starts. onResult stores total as
        // totalPages, which the load-more effect compares against. Example: with total 3, after
        // page 2 is appended currentPage is 2 < 3, so scrolling near the end loads page 3. After
        // that, 3 < 3 is false and paging stops.
        loadVideosFromApi(
            context = context,
            action = "search",
            page = currentPage,
            query = searchQuery,
            onResult = { videos, total ->
                totalPages = total
                videoList = if (isNextPage) videoList + videos else videos // Добавляем к существующим
                isLoading = false
            },
            onError = { err ->
                if (isNextPage) currentPage--
                isLoading = false
                // onError comes on a background thread, so the toast names Dispatchers.Main:
                // the scope's own dispatcher need not be the main one (the compose test rule's
                // runs a launch in place).
                scope.launch(Dispatchers.Main) { Toast.makeText(context, "Ошибка: $err", Toast.LENGTH_SHORT).show() }
            }
        )
    }
}
