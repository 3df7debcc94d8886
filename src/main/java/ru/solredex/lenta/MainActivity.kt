package ru.solredex.lenta

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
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
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.launch

/** The launcher screen: the feed, with search and authors opened as their own screens. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            LentaTheme {
                LentaApp(
                    onSearchClick = { startActivity(Intent(this, SearchActivity::class.java)) },
                    onChannelsClick = { startActivity(Intent(this, AuthorsActivity::class.java)) }
                )
            }
        }
    }
}

/** The dark Material3 theme every Compose screen of the app is shown in. */
@Composable
fun LentaTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = darkColorScheme()) {
        Surface(color = MaterialTheme.colorScheme.background, content = content)
    }
}

/** Contents of the top bar's authors, search and login buttons. */
internal object LentaAppTopBarContents {
    val authorsLabel: @Composable RowScope.() -> Unit = { Text("Авторы") }
    val searchIcon: @Composable () -> Unit = { Icon(Icons.Default.Search, contentDescription = "Поиск") }
    val loginLabel: @Composable RowScope.() -> Unit = { Text("Войти") }
}

/** One feed card: a tap plays the video, the menu opens details or the download screen. */
@Composable
fun LentaAppItem(video: VideoItem, context: Context, scope: CoroutineScope, isTV: Boolean) {
    VideoCard(
        video = video,
        onPlay = PlayFeedVideoAction(context, video, scope),
        onDetails = OpenDetailsAction(context, video),
        onDownload = OpenDownloadAction(context, video),
        isTV = isTV
    )
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LentaApp(
    onSearchClick: () -> Unit,
    onChannelsClick: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val owner = LocalLifecycleOwner.current
    
    // ── Состояние экрана ──
    var videoList by remember { mutableStateOf<List<VideoItem>>(emptyList()) }
    var isLoading by remember { mutableStateOf(false) }
    val currentActionState = remember { mutableStateOf("new") }
    var currentAction by currentActionState
    var currentPage by remember { mutableIntStateOf(1) }
    // The value starts at 1, so no next page is requested until the first response sets the real
    // count.
    var totalPages by remember { mutableIntStateOf(1) }

    val prefs = remember { context.getSharedPreferences("LentaPrefs", Context.MODE_PRIVATE) }
    val savedUserIdState = remember { mutableStateOf(prefs.getInt("user_id", -1)) }
    var savedUserId by savedUserIdState
    var savedUserName by remember { mutableStateOf(prefs.getString("user_name", "") ?: "") }
    val savedUserAvatarState = remember { mutableStateOf(prefs.getString("user_avatar", "") ?: "") }
    var savedUserAvatar by savedUserAvatarState

    val isProfileFocusedState = remember { mutableStateOf(false) }
    val focusRequester = remember { FocusRequester() }

    // FEATURE_LEANBACK marks TV devices. It is checked only once per composition.
    val isTV = remember {
        context.packageManager.hasSystemFeature(android.content.pm.PackageManager.FEATURE_LEANBACK)
    }

    // Перечитываем данные пользователя при возврате на экран
    DisposableEffect(owner) {
        val observer = androidx.lifecycle.LifecycleEventObserver { _, event ->
            if (event == androidx.lifecycle.Lifecycle.Event.ON_RESUME) {
                // Re-reading on resume picks up a user saved or cleared on another screen.
                savedUserId = prefs.getInt("user_id", -1)
                savedUserName = prefs.getString("user_name", "") ?: ""
                savedUserAvatar = prefs.getString("user_avatar", "") ?: ""
            }
        }
        owner.lifecycle.addObserver(observer)
        // Removing the observer stops callbacks after the composable leaves. The effect
        // re-registers if the owner changes.
        onDispose { owner.lifecycle.removeObserver(observer) }
    }

    // ── Логика бесконечного скролла ──
    val gridState = rememberLazyGridState()
    // derivedStateOf recomposes readers only when the boolean flips, not on every scroll frame.
    // With 20 items and index 16 as the last visible one, 16 >= 20 - 4 holds and loading starts.
    val shouldLoadMore = remember {
        derivedStateOf {
            val layoutInfo = gridState.layoutInfo
            // This count includes the bottom spinner item while a page is loading.
            val totalItemsNumber = layoutInfo.totalItemsCount
            val lastVisibleItemIndex = (layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0)
            // Загружаем, когда до конца осталось 4 видео
            lastVisibleItemIndex >= totalItemsNumber - 4 && totalItemsNumber > 0
        }
    }

    // ── Функция загрузки видео из API ──
    fun loadVideos(isNextPage: Boolean = false) {
        // A first page (a category switch) goes ahead while another load runs; that load's
        // reply is then dropped, as its category is no longer the one shown.
        if (isLoading && isNextPage) return
        
        if (isNextPage) {
            if (currentPage >= totalPages) return 
            // The page is advanced before the request, so the request below asks for the new page
            // number; a failure moves it back, so the same page is asked for again.
            currentPage++
        } else {
            currentPage = 1 
            scope.launch { gridState.scrollToItem(0) } // Возвращаем список в самый верх
        }

        // This is set synchronously before the coroutine starts, so a second next-page call in
        // the same frame stops at the guard above.
        isLoading = true
        val action = currentAction

        scope.launch {
            // The success callback appends for a next page and replaces the list otherwise. Both
            // callbacks clear isLoading.
            loadVideosFromApi(
                context = context,
                action = action,
                page = currentPage,
                onResult = { newVideos, newTotalPages ->
                    if (action != currentAction) return@loadVideosFromApi
                    totalPages = newTotalPages
                    videoList = if (isNextPage) videoList + newVideos else newVideos
                    isLoading = false
                },
                onError = { error ->
                    if (action != currentAction) return@loadVideosFromApi
                    if (isNextPage) currentPage--
                    isLoading = false
                    // onError comes on a background thread, so the toast names Dispatchers.Main:
                    // the scope's own dispatcher need not be the main one (the compose test rule's
                    // runs a launch in place).
                    scope.launch(Dispatchers.Main) { Toast.makeText(context, "Ошибка: $error", Toast.LENGTH_SHORT).show() }
                }
            )
        }
    }

    // ── Загрузка при смене категории ──
    LaunchedEffect(currentAction) { loadVideos(isNextPage = false) }

    // ── Спусковой крючок для скролла вниз ──
    LaunchedEffect(shouldLoadMore.value, videoList.size) {
        // The effect reruns when the flag changes or a page arrives (the end may still be in
        // view), so the load conditions are checked again here as well.
        if (shouldLoadMore.value && !isLoading && currentPage < totalPages) {
            loadVideos(isNextPage = true)
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {},
                actions = {
                    LentaAppTopBarActions(
                        onChannelsClick,
                        onSearchClick,
                        savedUserIdState,
                        context,
                        focusRequester,
                        currentActionState,
                        isProfileFocusedState,
                        savedUserAvatarState
                    )(this)
                }
            )
        }
    ) { padding ->
        Box(modifier = Modifier.padding(padding)) {
            
            // ── Сетка видео ──
            LazyVerticalGrid(
                columns = GridCells.Adaptive(160.dp),
                modifier = Modifier.fillMaxSize(),
                state = gridState,
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Рендерим только видимые карточки (Lazy)
                items(videoList) { video ->
                    LentaAppItem(video, context, scope, isTV)
                }
                
                // ── Индикатор подгрузки внизу ──
                if (isLoading && videoList.isNotEmpty()) {
                    // maxLineSpan lets the spinner take a whole row, whatever the adaptive column
                    // count.
                    item(span = { GridItemSpan(maxLineSpan) }) {
                        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator()
                        }
                    }
                }
            }

            // ── Индикатор первичной загрузки ──
            if (isLoading && videoList.isEmpty()) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            }
        }
    }
}
