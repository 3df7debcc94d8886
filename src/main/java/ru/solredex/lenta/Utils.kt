/*
 * Fetches paged video and author lists from a JSON blog API and from Rutube search, turns the JSON
 * into VideoItem and AuthorItem values, and starts the player, details and download screens
 * through intents. The three API loaders build a URL and pass a parsing lambda to fetchFromApi,
 * which does the HTTP work on the IO dispatcher; a non-null parse result reaches onResult, and
 * failures reach onError. Playback picks one of two paths: Rutube links resolve a stream URL
 * through RutubeApi, and other links go through the Python extractor module. Both paths end in
 * openPlayer on the main thread. VideoCard renders one item and exposes play, details and download
 * through a click, a long click and a dropdown menu.
 */
package ru.solredex.lenta

import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.Toast
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.chaquo.python.Python
import java.net.HttpURLConnection
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Вспомогательные утилиты и функции для работы с видео
 * (воспроизведение, навигация, меню, карточка видео, поиск Rutube)
 */

// ═══════════════════════════════════════════════════════════════
//  Параметризованная функция загрузки через API
// ═══════════════════════════════════════════════════════════════

/**
 * Универсальная загрузка видео через API.
 * @param context Context
 * @param action Параметр action запроса к API
 * @param page Номер страницы
 * @param query Поисковый запрос (для action="search")
 * @param onResult Callback при успехе
 * @param onError Callback при ошибке
 */
suspend fun loadVideosFromApi(
    context: Context,
    action: String,
    page: Int,
    query: String? = null,
    onResult: (List<VideoItem>, Int) -> Unit,
    onError: (String) -> Unit = {}
) {
    // Only the search action adds the q parameter, and a null query is sent as an empty encoded
    // string. Every action asks for 20 items per page.
    val url = when (action) {
        "search" -> "https://api.videohub.example/blogs/blogsapi.php?action=$action&q=${android.net.Uri.encode(query ?: "")}&page=$page&limit=20"
        else -> "https://api.videohub.example/blogs/blogsapi.php?action=$action&page=$page&limit=20"
    }

    // The parsing lambda runs on the IO thread inside fetchFromApi. The onError it calls is this
    // function's own parameter, so API-level messages reach the caller unchanged.
    val result = fetchFromApi(
        context = context,
        urlString = url,
        onSuccess = { json ->
            if (json.getBoolean("success")) {
                val data = json.getJSONObject("data")
                val videos = data.getJSONArray("videos")
                val pagination = data.getJSONObject("pagination")
                val total = pagination.getInt("total")
                val limit = pagination.getInt("limit")
                // Rounds the page count up: total 45 with limit 20 gives 64 / 20 = 3 pages, while
                // total 0 gives 0 pages. A limit of 0 would throw ArithmeticException, which
                // fetchFromApi catches and reports through onError.
                val totalPages = (total + limit - 1) / limit

                val newList = mutableListOf<VideoItem>()
                for (i in 0 until videos.length()) {
                    val item = videos.getJSONObject(i)
                    // Each array entry must be a JSON object, or getJSONObject throws and the
                    // whole load fails through fetchFromApi's catch.
                    newList.add(parseVideoItem(item))
                }
                Pair(newList, totalPages)
            } else {
                // Returning null after reporting the error stops onResult from being called.
                onError(json.optString("message", "API Error"))
                null
            }
        },
        onError = onError
    )

    // onResult runs on the caller's dispatcher after withContext returns, whereas onError from the
    // transport layer runs on the IO thread.
    result?.let { (list, pages) ->
        onResult(list, pages)
    }
}

/**
 * Загрузка списка авторов через API.
 * @param context Context
 * @param page Номер страницы
 * @param onResult Callback при успехе
 * @param onError Callback при ошибке
 */
suspend fun loadAuthorsFromApi(
    context: Context,
    page: Int = 1,
    onResult: (List<AuthorItem>, Int) -> Unit,
    onError: (String) -> Unit
) {
    // The page size is fixed at 20, the same as in the video loaders.
    val url = "https://api.videohub.example/blogs/blogsapi.php?action=authors&page=$page&limit=20"

    val result = fetchFromApi(
        context = context,
        urlString = url,
        onSuccess = { json ->
            if (json.getBoolean("success")) {
                val data = json.getJSONObject("data")
                val authors = data.getJSONArray("authors")
                val pagination = data.getJSONObject("pagination")
                // The server's "pages" value is used directly here, unlike loadVideosFromApi,
                // which derives the count from total and limit.
                val totalPages = pagination.getInt("pages")

                val newList = mutableListOf<AuthorItem>()
                for (i in 0 until authors.length()) {
                    val item = authors.getJSONObject(i)
                    // Missing fields fall back to defaults, and an empty avatar URL becomes null
                    // so that callers can tell "no avatar" apart from a URL.
                    newList.add(
                        AuthorItem(
                            id = item.optInt("author_id", 0),
                            name = item.optString("author_name", "Неизвестный"),
                            avatarUrl = item.optString("author_avatar_url", "").takeIf { it.isNotEmpty() },
                            videoCount = item.optInt("video_count", 0),
                            totalViews = item.optLong("total_views", 0)
                        )
                    )
                }
                Pair(newList, totalPages)
            } else {
                // The caller receives the server's message, or a fixed Russian fallback when
                // "message" is absent.
                onError(json.optString("message", "Ошибка загрузки авторов"))
                null
            }
        },
        onError = onError
    )

    // onResult is skipped when fetchFromApi returned null after an HTTP, network or API error.
    result?.let { (list, pages) ->
        onResult(list, pages)
    }
}

/**
 * Загрузка видео конкретного автора через API.
 * @param context Context
 * @param authorId ID автора
 * @param page Номер страницы
 * @param onResult Callback при успехе
 * @param onError Callback при ошибке
 */
suspend fun loadAuthorVideos(
    context: Context,
    authorId: Int,
    page: Int = 1,
    onResult: (List<VideoItem>, Int) -> Unit,
    onError: (String) -> Unit
) {
    // The author id is interpolated as an integer, so it needs no URL encoding.
    val url = "https://api.videohub.example/blogs/blogsapi.php?action=author&id=$authorId&page=$page&limit=20"

    val result = fetchFromApi(
        context = context,
        urlString = url,
        onSuccess = { json ->
            if (json.optBoolean("success", false)) {
                val data = json.optJSONObject("data")
                // A response without a "videos" array still counts as success: the lambda returns
                // an empty list with one page instead of failing.
                val videos = data?.optJSONArray("videos") ?: return@fetchFromApi Pair(emptyList<VideoItem>(), 1)
                val pagination = data?.optJSONObject("pagination")
                // A missing pagination object or "pages" field defaults to 1 page.
                val totalPages = pagination?.optInt("pages", 1) ?: 1

                val newList = mutableListOf<VideoItem>()
                for (i in 0 until videos.length()) {
                    val item = videos.getJSONObject(i)
                    newList.add(parseVideoItem(item))
                }
                Pair(newList, totalPages)
            } else {
                // API-level errors reach the caller unprefixed, while transport errors pass
                // through the wrapper below and get an "Ошибка: " prefix.
                onError(json.optString("message", "Ошибка сервера"))
                null
            }
        },
        onError = { error ->
            onError("Ошибка: $error")
        }
    )

    result?.let { (list, pages) ->
        onResult(list, pages)
    }
}

/**
 * Выполнить GET-запрос к API и вернуть JSON или вызвать ошибку.
 * @param context Context приложения
 * @param urlString URL для запроса
 * @param onSuccess Функция обработки JSON-ответа
 * @param onError Callback при ошибке
 * @return Результат обработки JSON или null при ошибке
 */
suspend fun <T> fetchFromApi(
    context: Context,
    urlString: String,
    onSuccess: (JSONObject) -> T?,
    onError: (String) -> Unit
): T? = withContext(Dispatchers.IO) {
    try {
        // The header helper is initialised with the context before apply adds its headers to this
        // connection.
        ApiHeaders.init(context)
        // The cast expects an https URL. Any exception from here on, including one thrown by
        // onSuccess while parsing, lands in the catch block below.
        val connection = URL(urlString).openConnection() as HttpsURLConnection
        connection.connectTimeout = 15000
        connection.readTimeout = 15000
        connection.requestMethod = "GET"
        ApiHeaders.apply(connection)

        // Reading responseCode sends the request and blocks until the status line arrives or the
        // 15-second timeouts expire.
        val code = connection.responseCode
        if (code == HttpURLConnection.HTTP_OK) {
            // The body is read as a single string and must be one JSON object; a JSON array or
            // HTML would make the JSONObject constructor throw.
            val response = connection.inputStream.bufferedReader().use { it.readText() }
            val json = JSONObject(response)
            connection.disconnect()
            // Whatever onSuccess returns, including null, becomes the result of this call.
            return@withContext onSuccess(json)
        } else {
            connection.disconnect()
            // Any status other than 200, redirects included, is reported with its code and yields
            // null.
            onError("HTTP Error: $code")
            return@withContext null
        }
    } catch (e: Exception) {
        Log.e("Lenta", "API Error", e)
        // Exceptions without a message fall back to a generic network error text.
        onError(e.message ?: "Ошибка сети")
        return@withContext null
    }
}

/**
 * Парсинг видео из JSON-объекта API
 */
private fun parseVideoItem(item: JSONObject): VideoItem {
    // Example: a remid of 32 characters becomes the id, while an empty or shorter remid falls back
    // to the "id" field, which may itself be empty.
    val remid = item.optString("remid", "")
    // remid используется как ID только если он полной длины (32 символа)
    val id = if (remid.length == 32) remid else item.optString("id", "")

    // Missing fields get placeholder strings or zero, and the publication timestamp string goes
    // through ApiUtils.formatDateFromAPI before it is stored.
    return VideoItem(
        id = id,
        title = item.optString("title", "Без названия"),
        videoUrl = item.optString("video_url", ""),
        thumbnailUrl = item.optString("thumbnail_url", ""),
        authorName = item.optString("author_name", "Автор"),
        description = item.optString("desc", ""),
        duration = item.optInt("duration", 0),
        hits = item.optLong("hits", 0L),
        publicationDate = ApiUtils.formatDateFromAPI(item.optString("publication_ts", "")),
        isAdult = item.optBoolean("is_adult", false)
    )
}

// ═══════════════════════════════════════════════════════════════
//  Воспроизведение видео
// ═══════════════════════════════════════════════════════════════

fun playVideo(context: Context, video: VideoItem, scope: CoroutineScope) {
    // This check picks the playback path: Rutube links resolve through RutubeApi, and every other
    // link goes to the Python extractor.
    val isRutube = RutubeApi.isRutubeUrl(video.videoUrl)
    Log.w("Lenta", "ВИДЕО: ${video.title} | ID: ${video.id} | URL: ${video.videoUrl}")

    if (isRutube) {
        Toast.makeText(context, "Загрузка...", Toast.LENGTH_SHORT).show()
        // Network work runs on IO, and each Toast or activity start switches back to Main because
        // both touch the UI.
        scope.launch(Dispatchers.IO) {
            try {
                // The Rutube lookup uses the item's id, not its URL, so this path depends on
                // parseVideoItem or the search parser having stored the right id.
                val options = RutubeApi.getPlayOptions(video.id)
                if (options != null) {
                    val url = RutubeApi.extractVideoUrl(options)
                    if (!url.isNullOrEmpty()) {
                        withContext(Dispatchers.Main) {
                            // The "rutube" label tells PlayerActivity which path produced the
                            // stream URL.
                            openPlayer(context, video, url, "rutube")
                        }
                    } else {
                        withContext(Dispatchers.Main) {
                            Toast.makeText(context, "Не удалось получить ссылку на видео", Toast.LENGTH_SHORT).show()
                        }
                    }
                } else {
                    withContext(Dispatchers.Main) {
                        Toast.makeText(context, "Не удалось получить данные видео", Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                Log.e("Lenta", "Ошибка получения видео", e)
                withContext(Dispatchers.Main) {
                    Toast.makeText(context, "Ошибка: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
    } else {
        // Non-Rutube links show their own loading Toast inside playVideoWithYtdlp.
        playVideoWithYtdlp(context, video, scope)
    }
}

fun openPlayer(context: Context, video: VideoItem, finalVideoUrl: String, sourceLabel: String) {
    // PlayerActivity receives the resolved stream URL, not the page URL stored in the VideoItem.
    val intent = Intent(context, PlayerActivity::class.java).apply {
        putExtra("VIDEO_ID", video.id)
        putExtra("VIDEO_URL", finalVideoUrl)
        putExtra("VIDEO_TITLE", video.title)
        putExtra("VIDEO_DESC", video.description)
        putExtra("VIDEO_SOURCE", sourceLabel)
        // NEW_TASK allows starting from a non-Activity context; CLEAR_TOP reuses an existing
        // PlayerActivity in the task and clears the activities above it.
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
    }
    context.startActivity(intent)
}

fun playVideoWithYtdlp(context: Context, video: VideoItem, scope: CoroutineScope) {
    Toast.makeText(context, "Загрузка...", Toast.LENGTH_SHORT).show()
    scope.launch(Dispatchers.IO) {
        try {
            // Python.getInstance expects the Python runtime to be started already; if it is not,
            // the exception is caught below and shown as a player error.
            val py = Python.getInstance()
            try {
                val sys = py.getModule("sys")
                val modules = sys["modules"]
                // Removing "extractor" from sys.modules makes the next getModule import it again
                // on every playback. A failure here is only logged, and the cached module is used.
                modules?.callAttr("pop", "extractor", null)
            } catch (e: Exception) { Log.w("Lenta", "Python cache clear skipped") }
            val module = py.getModule("extractor")
            // get_direct_url receives the page URL and is expected to return a playable stream
            // URL.
            val result = module.callAttr("get_direct_url", video.videoUrl)
            // A null result becomes an empty string, which is treated as a failure below.
            val finalVideoUrl = result?.toString() ?: ""

            withContext(Dispatchers.Main) {
                if (finalVideoUrl.isNotEmpty()) {
                    openPlayer(context, video, finalVideoUrl, "ytdlp")
                } else {
                    Toast.makeText(context, "Не удалось получить ссылку на видео", Toast.LENGTH_SHORT).show()
                }
            }

        } catch (e: Exception) {
            Log.e("Lenta", "Ошибка запуска плеера", e)
            withContext(Dispatchers.Main) {
                Toast.makeText(context, "Ошибка запуска плеера", Toast.LENGTH_SHORT).show()
            }
        }
    }
}

// ═══════════════════════════════════════════════════════════════
//  Навигация
// ═══════════════════════════════════════════════════════════════

fun openDetails(context: Context, video: VideoItem) {
    // DetailsActivity gets the full item as separate extras, because VideoItem itself is not put
    // into the intent.
    val intent = Intent(context, DetailsActivity::class.java).apply {
        putExtra("VIDEO_ID", video.id)
        putExtra("VIDEO_TITLE", video.title)
        putExtra("VIDEO_URL", video.videoUrl)
        putExtra("VIDEO_DESC", video.description)
        putExtra("THUMB_URL", video.thumbnailUrl)
        putExtra("AUTHOR_NAME", video.authorName)
        putExtra("DURATION", video.duration)
        putExtra("HITS", video.hits)
        putExtra("PUBLICATION_DATE", video.publicationDate)
        putExtra("IS_ADULT", video.isAdult)
        // NEW_TASK alone is set here, so repeated calls can stack several DetailsActivity
        // instances.
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    context.startActivity(intent)
}

// ─── Авторизация ─────────────────────────────────────────────

/**
 * Проверяет авторизацию. При неудаче показывает диалог с предложением войти.
 * @param onAuthorized Колбэк, вызываемый только после проверки и при успехе
 */
fun requireAuth(context: Context, onAuthorized: () -> Unit) {
    // A user_id of -1 in LentaPrefs means nobody is signed in; any other stored value counts as
    // signed in.
    val userId = context.getSharedPreferences("LentaPrefs", Context.MODE_PRIVATE)
        .getInt("user_id", -1)

    // When not signed in, onAuthorized is never called. Choosing "Войти" only opens LoginActivity
    // and does not retry the action afterwards.
    if (userId == -1) {
        android.app.AlertDialog.Builder(context)
            .setTitle("Требуется вход")
            .setMessage("Эта функция доступна только зарегистрированным пользователям")
            .setPositiveButton("Войти") { _, _ ->
                val intent = Intent(context, LoginActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
            }
            .setNegativeButton("Отмена", null)
            .show()
    } else {
        onAuthorized()
    }
}

fun openDownload(context: Context, video: VideoItem) {
    // The download screen opens only for a signed-in user; otherwise requireAuth shows its login
    // dialog.
    requireAuth(context) {
        val intent = Intent(context, DownloadActivity::class.java).apply {
            putExtra("VIDEO_ID", video.id)
            putExtra("VIDEO_TITLE", video.title)
            putExtra("VIDEO_URL", video.videoUrl)
            putExtra("THUMB_URL", video.thumbnailUrl)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }
}

// ═══════════════════════════════════════════════════════════════
//  VideoCard Composable
// ═══════════════════════════════════════════════════════════════

@Composable
fun VideoCard(
    video: VideoItem,
    onPlay: () -> Unit,
    onDetails: () -> Unit,
    onDownload: () -> Unit,
    isTV: Boolean = false,
    modifier: Modifier = Modifier
) {
    // One menu flag is shared by the long click, the menu button and the dropdown, so any of them
    // can open it and onDismissRequest closes it.
    val showMenu = remember { mutableStateOf(false) }
    // isMenuButtonFocused tracks only the menu button, through onFocusChanged. isCardFocused
    // tracks the whole card through its interaction source.
    val isMenuButtonFocused = remember { mutableStateOf(false) }
    // The card's own interaction source feeds collectIsFocusedAsState, so focus from D-pad
    // navigation drives the white border.
    val cardInteraction = remember { MutableInteractionSource() }
    val isCardFocused by cardInteraction.collectIsFocusedAsState()

    // The border width drops to 0.dp when the card is not focused, so the card keeps the same
    // layout in both states.
    Card(
        modifier = modifier
            .fillMaxWidth()
            .border(
                width = if (isCardFocused) 3.dp else 0.dp,
                color = if (isCardFocused) Color.White else Color.Transparent,
                shape = RoundedCornerShape(12.dp)
            )
            .combinedClickable(
                interactionSource = cardInteraction,
                indication = LocalIndication.current,
                onClick = onPlay,
                onLongClick = {  showMenu.value = true  }
            ),
        shape = RoundedCornerShape(12.dp),
        elevation = CardDefaults.cardElevation(4.dp)
    ) {
        Column {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(16f / 9f)
            ) {

                AsyncImage(
                    model = video.thumbnailUrl,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )

                Text(
                    text = ApiUtils.formatDuration(video.duration),
                    color = Color.White,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(8.dp)
                        .background(Color.Black.copy(0.7f), RoundedCornerShape(4.dp))
                        .padding(horizontal = 6.dp, vertical = 2.dp)
                )

                // Кнопка меню
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(6.dp)
                ) {
                    // Focus on the menu button wins over focus on the card. Its background darkens
                    // from 0.45 to 0.65 alpha when the card is focused, and to 0.85 with a white
                    // ring when the button itself is focused.
                    val (buttonBackground, buttonBorderWidth, buttonBorderColor) = when {
                        isMenuButtonFocused.value -> Triple(Color.Black.copy(alpha = 0.85f), 2.dp, Color.White)
                        isCardFocused -> Triple(Color.Black.copy(alpha = 0.65f), 0.dp, Color.Transparent)
                        else -> Triple(Color.Black.copy(alpha = 0.45f), 0.dp, Color.Transparent)
                    }

                    // onFocusChanged records the button's focus separately, because the card's
                    // interaction source does not report focus on child elements.
                    IconButton(
                        onClick = { showMenu.value = true },
                        modifier = Modifier
                            .size(30.dp)
                            .background(buttonBackground, CircleShape)
                            .border(
                                width = buttonBorderWidth,
                                color = buttonBorderColor,
                                shape = CircleShape
                            )
                            .onFocusChanged { state ->
                                isMenuButtonFocused.value = state.isFocused
                            }
                    ) {
                        Icon(
                            imageVector = Icons.Default.MoreVert,
                            contentDescription = "Меню",
                            tint = Color.White,
                            modifier = Modifier.size(20.dp)
                        )
                    }

                    // The dropdown sits inside the top-end Box, so it opens anchored near the menu
                    // button whether a click or a long click opened it.
                    DropdownMenu(
                        expanded = showMenu.value,
                        onDismissRequest = { showMenu.value = false },
                        modifier = Modifier
                            .background(
                                color = MaterialTheme.colorScheme.surface,
                                shape = RoundedCornerShape(12.dp)
                            )
                            .shadow(8.dp)
                    ) {
                        // The menu receives the three actions and the shared flag rather than a
                        // close callback.
                        VideoCardMenu(onPlay, onDetails, onDownload, showMenu)
                    }
                }
            }  // конец Box (thumb + меню)

            // The title is capped at two lines with an ellipsis, so cards in a grid keep similar
            // heights.
            Column(modifier = Modifier.padding(10.dp)) {
                Text(
                    text = video.title,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    lineHeight = 18.sp
                )
                Spacer(modifier = Modifier.height(4.dp))
                Text(
                    text = video.authorName,
                    color = MaterialTheme.colorScheme.primary,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium
                )
                Spacer(modifier = Modifier.height(2.dp))
                Row(
                    modifier = Modifier.padding(top = 2.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The view count and the date are joined by a bullet; an empty publicationDate
                    // leaves a trailing separator.
                    Text(
                        text = "👁 ${ApiUtils.formatHits(video.hits)}",
                        color = Color.Gray,
                        fontSize = 11.sp
                    )
                    Text(
                        text = " • ",
                        color = Color.Gray,
                        fontSize = 11.sp
                    )
                    Text(
                        text = video.publicationDate,
                        color = Color.Gray,
                        fontSize = 11.sp
                    )
                }
            }
        }
    }
}

// ═══════════════════════════════════════════════════════════════
//  Rutube Поиск
// ═══════════════════════════════════════════════════════════════

/**
 * Поиск видео на rutube.ru
 * @param query Поисковый запрос
 * @param page Номер страницы (начиная с 1)
 * @param perPage Кол-во результатов на страницу
 * @return Result с парой: список видео и общее кол-во страниц, или с ошибкой
 */
suspend fun searchRutubeVideos(
    query: String,
    page: Int = 1,
    perPage: Int = 20
): Result<Pair<List<VideoItem>, Int>> {
    // Failures come back inside Result instead of through callbacks, so callers can use fold or
    // getOrNull.
    return withContext(Dispatchers.IO) {
        try {
            // The query is URL-encoded, while page and perPage are sent as given; the docs state
            // that pages start at 1.
            val urlString = "https://rutube.ru/api/search/combined/video_playlist" +
                            "?query=${android.net.Uri.encode(query)}" +
                            "&client=wdp&page=$page&per_page=$perPage"

            val connection = URL(urlString).openConnection() as HttpsURLConnection
            connection.connectTimeout = 15000
            connection.readTimeout = 15000
            connection.requestMethod = "GET"

            // Заголовки, эмулирующие браузер
            connection.setRequestProperty(
                "User-Agent",
                "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36"
            )
            connection.setRequestProperty("Accept", "application/json, text/plain, */*")
            connection.setRequestProperty("Accept-Language", "ru-RU,ru;q=0.9,en-US;q=0.8,en;q=0.7")
            connection.setRequestProperty("Origin", "https://rutube.ru")
            connection.setRequestProperty("Referer", "https://rutube.ru/")

            // Only status 200 counts as success, and every other code becomes a failure carrying
            // that code.
            val code = connection.responseCode
            if (code == HttpURLConnection.HTTP_OK) {
                val response = connection.inputStream.bufferedReader().use { it.readText() }
                connection.disconnect()

                val json = JSONObject(response)
                // The results array is read from "results", with "items" as a fallback; when
                // neither exists, the list stays empty and the call still succeeds.
                val results = json.optJSONArray("results") ?: json.optJSONArray("items")
                val totalCount = json.optInt("count", 0)
                // Example: a count of 41 with 20 per page gives (41 + 19) / 20 = 3 pages; a
                // missing count gives 0.
                val totalPages = (totalCount + perPage - 1) / perPage

                val videoList = mutableListOf<VideoItem>()
                if (results != null) {
                    for (i in 0 until results.length()) {
                        val item = results.getJSONObject(i)
                        // Items the parser rejects or fails on come back as null and are skipped,
                        // so one bad entry does not fail the page.
                        val videoItem = parseRutubeSearchItem(item)
                        if (videoItem != null) {
                            videoList.add(videoItem)
                        }
                    }
                }
                Result.success(Pair(videoList, totalPages))
            } else {
                connection.disconnect()
                // The failure carries the status code in its message.
                Result.failure(Exception("HTTP Error: $code"))
            }
        } catch (e: Exception) {
            Log.e("RutubeSearch", "Ошибка поиска", e)
            // Network and JSON errors are logged and returned as a failure.
            Result.failure(e)
        }
    }
}

/**
 * Returns null rather than throwing, so searchRutubeVideos can skip bad items one by one.
 */
private fun parseRutubeSearchItem(item: JSONObject): VideoItem? {
    return try {
        // An empty "id" falls back to "video_id", then to "hash". If the result is still empty,
        // the item is rejected below.
        val id = item.optString("id", "").ifEmpty {
            item.optString("video_id", "").ifEmpty { item.optString("hash", "") }
        }
        if (id.isEmpty()) return null

        val title = item.optString("title", "Без названия")
        val duration = item.optInt("duration", 0)
        // An empty "thumbnail_url" falls back to "thumbnail", which may also be empty.
        val thumbnail = item.optString("thumbnail_url", "").takeIf { it.isNotEmpty() }
            ?: item.optString("thumbnail", "")
        // Without a "video_url", a Rutube page URL is built from the id, so RutubeApi.isRutubeUrl
        // can later route this item to the Rutube playback path.
        val videoUrl = item.optString("video_url", "").takeIf { it.isNotEmpty() }
            ?: "https://rutube.ru/video/$id/"
        // When "author" is an object, its "name" is used; when it is a plain string, that string
        // is used. A missing name in either form gives the placeholder.
        val authorName = item.optJSONObject("author")?.optString("name", "Неизвестный автор")
            ?: item.optString("author", "Неизвестный автор")
        // A "hits" value of 0 or less is treated as missing: hits 0 with view_count 150 gives 150.
        val hits = item.optLong("hits", 0L).takeIf { it > 0 }
            ?: item.optLong("view_count", 0L)
        // The creation timestamp replaces an empty publication timestamp before date formatting.
        val publicationDate = item.optString("publication_ts", "").ifEmpty {
            item.optString("created_ts", "")
        }

        // isAdult is always false for search results, because this parser never reads an adult
        // flag.
        VideoItem(
            id = id,
            title = title,
            videoUrl = videoUrl,
            thumbnailUrl = thumbnail,
            authorName = authorName,
            description = item.optString("description", ""),
            duration = duration,
            hits = hits,
            publicationDate = ApiUtils.formatDateFromAPI(publicationDate),
            isAdult = false
        )
    } catch (e: Exception) {
        // A parse failure is logged and the item is dropped instead of the search being aborted.
        Log.e("RutubeSearch", "Ошибка парсинга элемента", e)
        null
    }
}
