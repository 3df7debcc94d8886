/*
 * Shows a paged grid of authors and, once one is tapped, switches the same screen to a paged grid
 * of that author's videos. All state lives in remembered values inside AuthorsScreen: the two
 * lists, the selected author (which picks the mode), one loading flag and one error message shared
 * by both modes, and a page counter and page total for each list. loadAuthors and loadVideos start
 * requests through loadAuthorsFromApi and loadAuthorVideos and fill the lists from their
 * callbacks. Effects ask for the first page of authors, the first page of a newly selected
 * author's videos, and the next page whenever a grid's last visible item nears its end. Both
 * loaders share isLoading, so neither starts while the other's request is still running.
 */
package ru.solredex.lenta

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import android.content.pm.PackageManager
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/** The authors and, after a tap on one, that author's videos. */
class AuthorsActivity : ComponentActivity() {
    /**
     * Hosts AuthorsScreen in LentaTheme; onBack finishes the activity, so leaving the authors list
     * closes the screen.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { LentaTheme { AuthorsScreen(onBack = { finish() }) } }
    }
}

/**
 * Renders the authors grid while selectedAuthor is null and that author's videos otherwise; both
 * the system Back button and the toolbar arrow return from videos to authors.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AuthorsScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Computed once and passed on to LentaAppItem; it is true only on devices that report the
    // leanback feature.
    val isLeanback = remember {
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
    }

    // --- СОСТОЯНИЕ ---
    val authorsList = remember { mutableStateOf<List<AuthorItem>>(emptyList()) }
    // Holds the loaded pages of the selected author only; it is emptied whenever the author
    // changes or the user leaves the author.
    val authorVideos = remember { mutableStateOf<List<VideoItem>>(emptyList()) }

    // Текущий выбранный автор (null = показываем список авторов, не null = показываем его видосы)
    val selectedAuthor = remember { mutableStateOf<AuthorItem?>(null) }

    // One flag for both modes: it blocks both loaders and decides which spinner is shown.
    val isLoading = remember { mutableStateOf(false) }
    // Null hides the message; every load clears it when it starts, and the message is drawn over
    // whichever grid is showing.
    val errorMessage = remember { mutableStateOf<String?>(null) }

    // Системная кнопка «Назад» возвращает из видео автора к списку авторов
    BackHandler(enabled = selectedAuthor.value != null) {
        // Only enabled while videos are shown, so on the authors list Back goes to the activity.
        selectedAuthor.value = null
        // Clearing the videos leaves none of this author's for the next one opened.
        authorVideos.value = emptyList()
    }

    // Пагинация
    val currentAuthorPage = remember { mutableIntStateOf(1) }
    // Totals start at 1, so a next-page call before any response stops at once: page 1 >= total 1
    // returns without a request.
    val totalAuthorPages = remember { mutableIntStateOf(1) }
    val currentVideoPage = remember { mutableIntStateOf(1) }
    val totalVideoPages = remember { mutableIntStateOf(1) }

    // Both states are remembered here and not inside the grids, so each keeps its scroll position
    // while its grid is out of composition; the derived states below read them too.
    val authorsGridState = rememberLazyGridState()
    val videosGridState = rememberLazyGridState()

    // --- ЛОГИЧЕСКИЕ ФУНКЦИИ ---
    fun loadAuthors(isNextPage: Boolean = false) {
        // Example: with page 3 of 3 loaded, a next-page call returns here; a first-page call made
        // while any request runs is also dropped, not queued.
        if (isLoading.value || (isNextPage && currentAuthorPage.intValue >= totalAuthorPages.intValue)) return
        // The page counter moves before the launch, so the request and its callbacks use the new
        // value; a failure moves it back, so the same page is asked for again. A non-next call
        // always restarts from page 1.
        if (isNextPage) currentAuthorPage.intValue++ else currentAuthorPage.intValue = 1

        // Set synchronously before the launch, so a second call in the same frame already sees the
        // flag and returns.
        isLoading.value = true
        errorMessage.value = null
        scope.launch {
            // A next page is appended to the list and a first page replaces it; each response also
            // replaces the page total.
            loadAuthorsFromApi(context, currentAuthorPage.intValue,
                onResult = { items, total ->
                    authorsList.value = if (isNextPage) authorsList.value + items else items
                    totalAuthorPages.intValue = total
                    isLoading.value = false
                },
                onError = {
                    errorMessage.value = it
                    if (isNextPage) currentAuthorPage.intValue--
                    isLoading.value = false
                }
            )
        }
    }

    // Works the same way as loadAuthors for the selected author's videos, and does nothing while
    // no author is selected.
    fun loadVideos(isNextPage: Boolean = false) {
        val id = selectedAuthor.value?.id ?: return
        // Same guard as for authors, using the video page counter and total.
        if (isLoading.value || (isNextPage && currentVideoPage.intValue >= totalVideoPages.intValue)) return
        if (isNextPage) currentVideoPage.intValue++ else currentVideoPage.intValue = 1

        isLoading.value = true
        errorMessage.value = null
        scope.launch {
            // Uses the id read before the launch, so the request is for the author selected when
            // the call was made.
            loadAuthorVideos(context, id, currentVideoPage.intValue,
                onResult = { items, total ->
                    authorVideos.value = if (isNextPage) authorVideos.value + items else items
                    totalVideoPages.intValue = total
                    isLoading.value = false
                },
                onError = {
                    errorMessage.value = it
                    if (isNextPage) currentVideoPage.intValue--
                    isLoading.value = false
                }
            )
        }
    }

    // --- EFFECTS ---
    LaunchedEffect(Unit) { loadAuthors() }

    // При выборе автора загружаем его видео
    LaunchedEffect(selectedAuthor.value) {
        // A new selection restarts this effect and cancels a wait still pending for the previous
        // one; clearing the selection does nothing here.
        if (selectedAuthor.value != null) {
            // Emptying the list first makes the centred spinner show instead of the previous
            // author's videos.
            authorVideos.value = emptyList()
            currentVideoPage.intValue = 1
            // A request still running (a page of authors) would refuse the load: wait for it.
            snapshotFlow { isLoading.value }.first { !it }
            // First page of the new author; the flow above has waited until isLoading is false, so
            // the guard lets it through.
            loadVideos()
        }
    }

    // derivedStateOf makes readers change only when the boolean flips, not on every scroll frame.
    val shouldLoadMoreAuthors = remember {
        derivedStateOf {
            val layoutInfo = authorsGridState.layoutInfo
            // With no visible items the index falls back to 0.
            val lastVisibleItem = layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
            // Example: 20 items with last visible index 16 gives 16 >= 16, so true; the count
            // includes the loading footer while it is shown.
            layoutInfo.totalItemsCount > 0 && lastVisibleItem >= layoutInfo.totalItemsCount - 4
        }
    }
    val shouldLoadMoreVideos = remember {
        derivedStateOf {
            val layoutInfo = videosGridState.layoutInfo
            val lastVisibleItem = layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
            // Same four-from-the-end rule for the videos grid.
            layoutInfo.totalItemsCount > 0 && lastVisibleItem >= layoutInfo.totalItemsCount - 4
        }
    }

    // Keyed on the boolean and on the list's size, so this runs again when a page arrives while
    // the end is still in view. The mode check stops the hidden authors grid from paging while
    // videos are shown.
    LaunchedEffect(shouldLoadMoreAuthors.value, authorsList.value.size) { if (shouldLoadMoreAuthors.value && selectedAuthor.value == null && !isLoading.value) loadAuthors(true) }
    // Mirrors the authors effect: it pages only while an author is selected, and it also runs
    // again when the list's size changes.
    LaunchedEffect(shouldLoadMoreVideos.value, authorVideos.value.size) { if (shouldLoadMoreVideos.value && selectedAuthor.value != null && !isLoading.value) loadVideos(true) }

    // --- UI ---
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(selectedAuthor.value?.name ?: "Авторы")
                },
                navigationIcon = {
                    if (selectedAuthor.value != null) {
                        // Does the same as the BackHandler: it leaves the author and clears the
                        // videos.
                        IconButton(onClick = {
                            selectedAuthor.value = null
                            authorVideos.value = emptyList() // Очищаем видео при выходе из автора
                        }) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад к списку авторов")
                        }
                    } else {
                        // On the authors list the arrow calls onBack, which finishes the activity.
                        IconButton(onClick = onBack) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад в ленту")
                        }
                    }
                }
            )
        }
    ) { padding ->
        Box(modifier = Modifier.padding(padding)) {
            // Only one grid is composed at a time; the other keeps its remembered state.
            if (selectedAuthor.value != null) {
                // РЕЖИМ ВИДЕО АВТОРА
                LazyVerticalGrid(
                    state = videosGridState,
                    columns = GridCells.Adaptive(minSize = 160.dp),
                    contentPadding = PaddingValues(16.dp),
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // Each video is drawn by LentaAppItem with the screen's context, coroutine
                    // scope and leanback flag.
                    items(authorVideos.value) { video ->
                        LentaAppItem(video, context, scope, isLeanback)
                    }
                    // The footer appears only under items already loaded; an empty list gets the
                    // centred spinner instead.
                    if (isLoading.value && authorVideos.value.isNotEmpty()) {
                        // Spanning maxLineSpan puts the footer on a full row of its own, whatever
                        // the number of columns.
                        item(span = { GridItemSpan(maxLineSpan) }) { LoadingFooter() }
                    }
                }
            } else {
                // РЕЖИМ СПИСКА АВТОРОВ
                LazyVerticalGrid(
                    state = authorsGridState,
                    columns = GridCells.Adaptive(minSize = 150.dp),
                    contentPadding = PaddingValues(16.dp),
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // A tap sets selectedAuthor, which switches the mode and starts the selection
                    // effect that loads the author's first page.
                    items(authorsList.value) { author ->
                        AuthorCard(author) {
                            selectedAuthor.value = author
                        }
                    }
                    if (isLoading.value && authorsList.value.isNotEmpty()) {
                        item(span = { GridItemSpan(maxLineSpan) }) { LoadingFooter() }
                    }
                }
            }

            // Общие лоадеры и ошибки
            if (isLoading.value && (if (selectedAuthor.value != null) authorVideos.value else authorsList.value).isEmpty()) {
                // Centred spinner for a first page, shown only while the current mode's list is
                // empty.
                Box(Modifier.fillMaxSize(), Alignment.Center) { CircularProgressIndicator() }
            }

            // Drawn over the grid, so items already loaded stay behind the message after a failed
            // next page.
            errorMessage.value?.let {
                Box(Modifier.fillMaxSize(), Alignment.Center) {
                    Text(it, color = MaterialTheme.colorScheme.error)
                }
            }
        }
    }
}

/**
 * A tappable author card whose white border shows focus for D-pad navigation.
 */
@Composable
fun AuthorCard(author: AuthorItem, onClick: () -> Unit) {
    // One interaction source is passed to clickable and read for focus, so the border follows the
    // focus that clickable reports.
    val interactionSource = remember { MutableInteractionSource() }
    val isFocused by interactionSource.collectIsFocusedAsState()

    // Unfocused, the border has zero width and a transparent colour, so the card keeps its size
    // when the border appears.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .border(
                width = if (isFocused) 3.dp else 0.dp,
                color = if (isFocused) Color.White else Color.Transparent,
                shape = RoundedCornerShape(16.dp)
            )
            .clickable(
                interactionSource = interactionSource,
                indication = LocalIndication.current,
                onClick = onClick
            ),
        shape = RoundedCornerShape(16.dp),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        // Avatar, name, video count and views are stacked and centred.
        Column(
            modifier = Modifier
                .padding(12.dp)
                .fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Аватарка
            AsyncImage(
                model = author.avatarUrl ?: "https://cdn.example/blogs/no_avatar.png",
                contentDescription = author.name,
                modifier = Modifier
                    .size(80.dp)
                    .clip(CircleShape)
                    .background(Color.Gray.copy(alpha = 0.2f)),
                contentScale = ContentScale.Crop
            )

            Spacer(modifier = Modifier.height(8.dp))

            // The name keeps to one line and ends in an ellipsis, so cards in a row keep the same
            // layout.
            Text(
                text = author.name,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )

            // Строка со стата-данными
            Text(
                text = "${author.videoCount} видео",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.primary
            )

            // The total views are formatted by ApiUtils.formatHits before display.
            Text(
                text = "👁 ${ApiUtils.formatHits(author.totalViews)}",
                style = MaterialTheme.typography.labelSmall,
                color = Color.Gray
            )
        }
    }
}

/** The spinner under a grid while its next page loads. */
@Composable
private fun LoadingFooter() {
    // Fills the full-width grid row that the caller gives it, with the spinner centred.
    Box(Modifier.fillMaxWidth().padding(16.dp), Alignment.Center) { CircularProgressIndicator() }
}
