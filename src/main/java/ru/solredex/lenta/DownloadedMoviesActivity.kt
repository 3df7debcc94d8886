/*
 * Shows the app's downloaded videos as a grid of cards, and lets the user play, share or delete
 * each one. The activity only hosts the screen composable. That composable keeps the list and a
 * refreshing flag in remembered state, and hands those state holders to top-level helper
 * functions, which do file work on the IO dispatcher and write results back. Each card loads its
 * own thumbnail in the background. After a delete succeeds, the list is reloaded. One leanback
 * check picks between a TV layout and a phone layout: TV gets larger sizes and dialogs that are
 * easy to move through with a remote, with a white focus border.
 */
package ru.solredex.lenta

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import android.view.SoundEffectConstants
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import java.io.File
import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The videos downloaded to Download/lenta. */
class DownloadedMoviesActivity : ComponentActivity() {
    /**
     * Sets the screen as the whole content of the activity inside the app theme; the activity
     * keeps no state of its own, so the composable's remembered state holds everything.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { LentaTheme { DownloadedMoviesScreen() } }
    }
}

/**
 * Owns the list and refresh state for the screen and passes them to each card as plain callbacks.
 * The cards never change the list themselves: a successful delete only triggers a reload from
 * storage.
 */
@Composable
fun DownloadedMoviesScreen() {
    val context = LocalContext.current
    
    // A leanback device is treated as a TV. This one flag picks column widths, paddings, font
    // sizes and the menu-style card actions, and it is read once per composition.
    val isLeanbackDevice = context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
    
    // The MutableState holder is kept as its own value, not only as a delegate, because
    // loadDownloadedVideos needs the holder itself to write the new list from its coroutine.
    val videosState = remember { mutableStateOf<List<DownloadedVideo>>(emptyList()) }
    val videos by videosState
    // True while a load coroutine runs; together with an empty list it decides whether the
    // empty-state message or the grid is shown.
    val isRefreshingState = remember { mutableStateOf(false) }
    val isRefreshing by isRefreshingState
    // Coroutines started from this scope are cancelled when the screen leaves composition, so a
    // load or delete that is still running cannot write into state that is gone.
    val scope = rememberCoroutineScope()
    
    // Local wrappers that bind the remembered scope, context and state once, so the click handlers
    // below only need the video.
    fun loadVideos() = loadDownloadedVideos(scope, isRefreshingState, context, videosState)
    fun deleteVideoInternal(video: DownloadedVideo, onComplete: () -> Unit) =
        deleteDownloadedVideo(scope, context, video, onComplete)
    fun playVideo(video: DownloadedVideo) = playDownloadedVideo(context, video)
    fun shareVideo(video: DownloadedVideo) = shareDownloadedVideo(scope, context, video)

    // Initial refresh
    LaunchedEffect(Unit) {
        // Keyed on Unit, so it runs once when the screen enters composition and not on later
        // recompositions; after that, only the refresh button and a successful delete reload the
        // list.
        loadVideos()
    }
    
    // The top bar has a back button that finishes the hosting activity (if the context is one) and
    // a refresh button that starts a new load.
    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = { Text("Скачанное") },
                navigationIcon = {
                    IconButton(
                        onClick = { (context as? android.app.Activity)?.finish() },
                        modifier = Modifier.size(48.dp)
                    ) {
                        Icon(
                            imageVector = Icons.Default.ArrowBack,
                            contentDescription = "Назад",
                            modifier = Modifier.size(24.dp)
                        )
                    }
                },
                actions = {
                    IconButton(
                        onClick = { loadVideos() },
                        modifier = Modifier.size(48.dp)
                    ) {
                        Icon(
                            imageVector = Icons.Default.Refresh,
                            contentDescription = "Обновить",
                            modifier = Modifier.size(24.dp)
                        )
                    }
                },
                colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
                    containerColor = MaterialTheme.colorScheme.surface
                )
            )
        }
    ) { paddingValues ->
        if (videos.isEmpty() && !isRefreshing) {
            // Only shown when the list is empty and no load is running. During a load that starts
            // from an empty list, the else branch draws an empty grid instead, so the message does
            // not flash while loading.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(paddingValues),
                contentAlignment = Alignment.Center
            ) {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = "📂 Нет скачанных видео",
                        fontSize = if (isLeanbackDevice) 24.sp else 18.sp,
                        color = Color.Gray
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        text = "Скачайте видео из ленты",
                        fontSize = if (isLeanbackDevice) 18.sp else 14.sp,
                        color = Color.Gray
                    )
                }
            }
        } else {
            // Adaptive columns fit as many cells as their minimum width allows. On a 400dp phone,
            // 16dp padding on each side leaves 368dp; two 160dp cells plus the 12dp gap need
            // 332dp, but three need 504dp, so the grid shows two columns.
            val columns = if (isLeanbackDevice) GridCells.Adaptive(280.dp) else GridCells.Adaptive(160.dp)
            
            // The 80dp bottom padding leaves room under the last row so it can scroll clear of the
            // screen edge.
            LazyVerticalGrid(
                columns = columns,
                modifier = Modifier
                    .fillMaxSize()
                    .padding(paddingValues),
                contentPadding = PaddingValues(
                    start = if (isLeanbackDevice) 24.dp else 16.dp,
                    top = 16.dp,
                    end = if (isLeanbackDevice) 24.dp else 16.dp,
                    bottom = 80.dp
                ),
                verticalArrangement = Arrangement.spacedBy(if (isLeanbackDevice) 20.dp else 12.dp),
                horizontalArrangement = Arrangement.spacedBy(if (isLeanbackDevice) 16.dp else 12.dp)
            ) {
                // Keying items by absolute path lets each card's remembered thumbnail, focus and
                // dialog state follow its own file when the list changes after a delete or
                // refresh, instead of moving to whichever item takes its position.
                items(
                    items = videos,
                    key = { it.file.absolutePath }
                ) { video ->
                    DownloadedVideoCard(
                        video = video,
                        onPlay = { playVideo(video) },
                        onShare = { shareVideo(video) },
                        onDelete = {
                            deleteVideoInternal(video) { loadVideos() }
                        },
                        isTV = isLeanbackDevice
                    )
                }
            }
        }
    }
}

/**
 * Draws one video as a focusable card with a thumbnail, a size badge and a title. Actions differ
 * by platform: on phones, share and delete icons sit under the title and delete asks for
 * confirmation. On TV, one menu button opens a dialog with play, share and delete, and delete
 * opens a second confirmation dialog on top of that menu. A click on the card itself always plays.
 */
@Composable
fun DownloadedVideoCard(
    video: DownloadedVideo,
    onPlay: () -> Unit,
    onShare: () -> Unit,
    onDelete: () -> Unit,
    isTV: Boolean = false
) {
    // Stays null until the background load finds an image; while it is null the gradient and a
    // play icon act as the placeholder.
    var thumbnailBitmap by remember { mutableStateOf<Bitmap?>(null) }
    // Mirrors the card's focus state; it drives the shadow, border, background colour and the
    // one-time focus sound.
    var isCardFocused by remember { mutableStateOf(false) }
    var showMenu by remember { mutableStateOf(false) }
    // Shared by both platforms: on phones it opens the simple dialog below, and on TV it opens the
    // confirmation that is layered over the menu.
    var showDeleteConfirm by remember { mutableStateOf(false) }
    val view = LocalView.current
    
    val shape = RoundedCornerShape(12.dp)
    
    // Load thumbnail
    LaunchedEffect(video.thumbnailPath, video.file) {
        // Decoding an image and reading video frames are blocking file operations, so both run on
        // the IO dispatcher. The effect restarts when the thumbnail path or video file changes.
        withContext(Dispatchers.IO) {
            try {
                // A saved thumbnail file is tried first; decodeFile gives null when the file
                // cannot be decoded, which leaves the way open for the fallback below.
                if (video.thumbnailPath != null) {
                    val thumbFile = File(video.thumbnailPath)
                    if (thumbFile.exists()) {
                        thumbnailBitmap = BitmapFactory.decodeFile(video.thumbnailPath)
                    }
                }
                
                // A frame is taken from the video only when no saved thumbnail could be decoded
                // and the video file still exists on disk.
                if (thumbnailBitmap == null && video.file.exists()) {
                    val bitmap = extractThumbnailFromVideo(video.file.absolutePath)
                    bitmap?.let {
                        thumbnailBitmap = it
                    }
                }
            } catch (e: Exception) {
                // Any failure is only logged, so the card keeps its placeholder instead of
                // crashing the screen.
                Log.e("DownloadedVideoCard", "Error loading thumbnail", e)
            }
        }
    }
    
    // The phone confirmation dialog; TV uses the separate dialog further down, which also closes
    // the action menu.
    if (showDeleteConfirm && !isTV) {
        AlertDialog(
            onDismissRequest = { showDeleteConfirm = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        showDeleteConfirm = false
                        onDelete()
                    },
                    colors = ButtonDefaults.textButtonColors(contentColor = Color.Red)
                ) {
                    Text("Удалить")
                }
            },
            dismissButton = {
                TextButton(
                    onClick = { showDeleteConfirm = false }
                ) {
                    Text("Отмена")
                }
            },
            title = { Text("Удалить видео?") },
            text = { Text("Вы уверены, что хотите удалить \"${video.title}\"?\nЭто действие нельзя отменить.") },
            containerColor = MaterialTheme.colorScheme.surface
        )
    }
    
    // TV cards use a 16dp corner radius; the same shape is used for the shadow, the border and the
    // card itself so that they line up.
    val clickableShape = if (isTV) RoundedCornerShape(16.dp) else shape
    
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .shadow(
                elevation = if (isCardFocused) 8.dp else 4.dp,
                shape = clickableShape,
                clip = false
            )
            .onFocusChanged { focusState ->
                if (focusState.isFocused && !isCardFocused) {
                    // Plays only when focus arrives at a card that was not already focused,
                    // because the flag is checked before it is updated on the next line; repeated
                    // focus events therefore give one sound.
                    view.playSoundEffect(SoundEffectConstants.NAVIGATION_RIGHT)
                }
                isCardFocused = focusState.isFocused
            }
            .border(
                width = if (isCardFocused) {
                    (if (isTV) 4.dp else 3.dp)
                } else {
                    // With zero width and a transparent colour, an unfocused card shows no border,
                    // so the focused card is the only one outlined.
                    0.dp
                },
                color = if (isCardFocused) Color.White else Color.Transparent,
                shape = clickableShape
            )
            .clickable { onPlay() },
        shape = clickableShape,
        colors = CardDefaults.cardColors(
            containerColor = if (isCardFocused) Color(0xFF383838) else Color(0xFF1E1E1E)
        )
    ) {
        // TV cards get 12dp of inner padding and phone cards 8dp; this matches the other size
        // pairs chosen by isTV.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(if (isTV) 12.dp else 8.dp)
        ) {
            // Thumbnail
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(16f / 9f)
                    .background(
                        Brush.horizontalGradient(
                            colors = listOf(
                                Color(0xFF0066FF),
                                Color(0xFF00FFFF)
                            )
                        )
                    )
            ) {
                // The bitmap is cropped to fill the 16:9 box, so thumbnails with other shapes lose
                // their edges instead of leaving empty bands.
                if (thumbnailBitmap != null) {
                    Image(
                        bitmap = thumbnailBitmap!!.asImageBitmap(),
                        contentDescription = "Обложка ${video.title}",
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )
                } else {
                    // Fallback placeholder
                    Icon(
                        imageVector = Icons.Default.PlayArrow,
                        contentDescription = null,
                        tint = Color.White,
                        modifier = Modifier
                            .align(Alignment.Center)
                            .size(if (isTV) 64.dp else 48.dp)
                    )
                }
                
                // Play button overlay
                Icon(
                    imageVector = Icons.Default.PlayArrow,
                    contentDescription = "Воспроизвести",
                    tint = Color.White,
                    modifier = Modifier
                        .align(Alignment.Center)
                        .size(if (isTV) 64.dp else 48.dp)
                )
                
                // File info badges (top right) - показываем только один бейдж: размер
                Column(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(if (isTV) 12.dp else 8.dp)
                ) {
                    // Show file size
                    Box(
                        modifier = Modifier
                            .padding(top = 4.dp)
                            .background(Color(0xCC000000), RoundedCornerShape(if (isTV) 8.dp else 6.dp))
                            .padding(horizontal = if (isTV) 8.dp else 6.dp, vertical = if (isTV) 4.dp else 3.dp)
                    ) {
                        // Always shows the size in a single unit; see formatFileSize for how the
                        // value is rounded.
                        Text(
                            text = formatFileSize(video.fileSize),
                            color = Color.White,
                            fontSize = if (isTV) 12.sp else 10.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
            
            // Title and info
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(12.dp)
            ) {
                // The title is centred and cut to two lines with an ellipsis, so long titles do
                // not make cards in the same row uneven.
                Text(
                    text = video.title,
                    fontSize = if (isTV) 20.sp else 15.sp,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.onSurface,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.fillMaxWidth(),
                    textAlign = TextAlign.Center
                )
                
                // Actions: menu on TV, share and delete buttons on mobile
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center
                ) {
                    // On TV one menu button replaces the two icons, so focus only has one extra
                    // stop per card.
                    if (isTV) {
                        IconButton(onClick = { showMenu = true }) {
                            Icon(Icons.Default.MoreVert, contentDescription = "Меню")
                        }
                    } else {
                        IconButton(onClick = { onShare() }) {
                            Icon(Icons.Default.Share, contentDescription = "Поделиться")
                        }
                        // Delete on phones only raises the confirmation flag; the file is not
                        // touched until the dialog's confirm button calls onDelete.
                        IconButton(onClick = { showDeleteConfirm = true }) {
                            Icon(Icons.Default.Delete, contentDescription = "Удалить")
                        }
                    }
                }
            }
        }
    }
    
    // Action menu for TV
    if (isTV && showMenu) {
        // These flags are remembered inside the if block, so they are dropped when the menu closes
        // and start at false each time it opens again.
        var isPlayFocused by remember { mutableStateOf(false) }
        var isShareFocused by remember { mutableStateOf(false) }
        var isDeleteFocused by remember { mutableStateOf(false) }
        AlertDialog(
            onDismissRequest = { showMenu = false },
            confirmButton = {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // Each menu action closes the menu before it runs its callback, so the dialog
                    // is not left open behind the player or the share chooser.
                    Button(
                        onClick = {
                            showMenu = false
                            onPlay()
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .onFocusChanged { isPlayFocused = it.isFocused }
                            .border(
                                width = if (isPlayFocused) 4.dp else 0.dp,
                                color = if (isPlayFocused) Color.White else Color.Transparent,
                                shape = shape
                            ),
                        shape = shape
                    ) {
                        Icon(Icons.Default.PlayArrow, null)
                        Spacer(modifier = Modifier.width(8.dp))
                        Text("Смотреть")
                    }
                    Button(
                        onClick = {
                            showMenu = false
                            onShare()
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .onFocusChanged { isShareFocused = it.isFocused }
                            .border(
                                width = if (isShareFocused) 4.dp else 0.dp,
                                color = if (isShareFocused) Color.White else Color.Transparent,
                                shape = shape
                            ),
                        shape = shape
                    ) {
                        Icon(Icons.Default.Share, null)
                        Spacer(modifier = Modifier.width(8.dp))
                        Text("Поделиться")
                    }
                    // This button leaves showMenu set, so the confirmation dialog opens on top of
                    // the menu; cancelling it returns the user to the menu, and only confirming
                    // closes both.
                    Button(
                        onClick = {
                            showDeleteConfirm = true
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .onFocusChanged { isDeleteFocused = it.isFocused }
                            .border(
                                width = if (isDeleteFocused) 4.dp else 0.dp,
                                color = if (isDeleteFocused) Color.White else Color.Transparent,
                                shape = shape
                            ),
                        shape = shape,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = MaterialTheme.colorScheme.errorContainer
                        )
                    ) {
                        Icon(
                            Icons.Default.Delete, 
                            null,
                            tint = MaterialTheme.colorScheme.onErrorContainer
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        Text(
                            "Удалить",
                            color = MaterialTheme.colorScheme.onErrorContainer
                        )
                    }
                }
            },
            title = { Text(video.title, fontSize = 20.sp) },
            text = { Text("Выберите действие") },
            containerColor = MaterialTheme.colorScheme.surface
        )
    }
    
    // Delete confirmation for TV
    if (isTV && showDeleteConfirm) {
        // Focus flags for the two buttons, remembered only while the confirmation is shown, so
        // they reset each time it opens.
        var isConfirmDeleteFocused by remember { mutableStateOf(false) }
        var isConfirmCancelFocused by remember { mutableStateOf(false) }
        AlertDialog(
            onDismissRequest = { showDeleteConfirm = false },
            confirmButton = {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // Confirming clears both dialog flags before it calls onDelete, so neither
                    // dialog stays on screen while the deletion runs in the background.
                    Button(
                        onClick = {
                            showDeleteConfirm = false
                            showMenu = false
                            onDelete()
                        },
                        modifier = Modifier
                            .weight(1f)
                            .onFocusChanged { isConfirmDeleteFocused = it.isFocused }
                            .border(
                                width = if (isConfirmDeleteFocused) 4.dp else 0.dp,
                                color = if (isConfirmDeleteFocused) Color.White else Color.Transparent,
                                shape = shape
                            ),
                        shape = shape,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color(0xFFF44336)
                        )
                    ) {
                        Text("Удалить")
                    }
                    // Cancel clears only the confirmation flag; the action menu under it stays
                    // open.
                    Button(
                        onClick = { showDeleteConfirm = false },
                        modifier = Modifier
                            .weight(1f)
                            .onFocusChanged { isConfirmCancelFocused = it.isFocused }
                            .border(
                                width = if (isConfirmCancelFocused) 4.dp else 0.dp,
                                color = if (isConfirmCancelFocused) Color.White else Color.Transparent,
                                shape = shape
                            ),
                        shape = shape,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color.Gray
                        )
                    ) {
                        Text("Отмена")
                    }
                }
            },
            title = { Text("Удалить видео?") },
            text = {
                Text(
                    "Вы уверены, что хотите удалить \"${video.title}\"?\nЭто действие нельзя отменить.",
                    fontSize = 16.sp
                )
            },
            containerColor = MaterialTheme.colorScheme.surface
        )
    }
}

/** A frame of the video as its thumbnail; null when it can't be read. */
private fun extractThumbnailFromVideo(path: String): Bitmap? {
    // getFrameAtTime takes microseconds, so 1_000_000 asks for the frame near the one-second mark.
    // Any exception from setting the source or reading the frame becomes null, and the finally
    // block frees the retriever whether or not a frame was read.
    val retriever = android.media.MediaMetadataRetriever()
    return try {
        retriever.setDataSource(path)
        retriever.getFrameAtTime(1_000_000)
    } catch (e: Exception) {
        null
    } finally {
        retriever.release()
    }
}

/**
 * Converts a byte count using powers of 1024. The units below gigabytes use integer division and
 * drop the remainder: 512 gives "512 B", 1536 gives "1 KB", and 5,767,168 gives "5 MB". Gigabytes
 * use floating division with two decimals, so 1,610,612,736 gives "1.50 GB"; the decimal separator
 * follows the default locale.
 */
private fun formatFileSize(size: Long): String {
    return when {
        size < 1024 -> "$size B"
        size < 1024 * 1024 -> "${size / 1024} KB"
        size < 1024 * 1024 * 1024 -> "${size / (1024 * 1024)} MB"
        else -> String.format("%.2f GB", size / (1024.0 * 1024.0 * 1024.0))
    }
}

/**
 * Raises the refreshing flag, reads the list on the IO dispatcher, then writes the result and
 * clears the flag back on the scope's own dispatcher. If refreshes overlap, each writes its own
 * result, so the one that finishes last decides the list shown.
 */
internal fun loadDownloadedVideos(
    scope: CoroutineScope,
    isRefreshingState: MutableState<Boolean>,
    context: Context,
    videosState: MutableState<List<DownloadedVideo>>,
) {
    // Delegating to the passed-in holders means these assignments update the caller's remembered
    // state and trigger its recomposition.
    var isRefreshing by isRefreshingState
    var videos by videosState
    scope.launch {
        isRefreshing = true
        val downloadedVideos = withContext(Dispatchers.IO) {
            loadVideoList(context)
        }
        videos = downloadedVideos
        isRefreshing = false
    }
}

/**
 * Runs deleteVideoFile on the IO dispatcher and shows a toast with the result. onComplete (a list
 * reload on this screen) runs only after a successful delete, so a failed delete leaves the
 * current list in place.
 */
internal fun deleteDownloadedVideo(
    scope: CoroutineScope,
    context: Context,
    video: DownloadedVideo,
    onComplete: () -> Unit,
) {
    scope.launch {
        val success = withContext(Dispatchers.IO) {
            deleteVideoFile(video, context)
        }
        
        if (success) {
            Toast.makeText(context, "${video.title} удалено", Toast.LENGTH_SHORT).show()
            onComplete()
        } else {
            Toast.makeText(context, "Ошибка при удалении", Toast.LENGTH_SHORT).show()
        }
    }
}

/**
 * Opens PlayerActivity with the file's absolute path and title as extras; the receiving activity
 * has to read these same two key names.
 */
internal fun playDownloadedVideo(context: Context, video: DownloadedVideo) {
    val intent = Intent(context, PlayerActivity::class.java).apply {
        putExtra("video_path", video.file.absolutePath)
        putExtra("video_title", video.title)
    }
    context.startActivity(intent)
}

/**
 * Shares the file through a content URI from FileProvider, so the receiving app gets read access
 * without a raw file path. A missing file shows a toast, and any exception is logged and also
 * shown in a toast.
 */
internal fun shareDownloadedVideo(scope: CoroutineScope, context: Context, video: DownloadedVideo) {
    scope.launch {
        try {
            if (video.file.exists()) {
                // The authority is the package name plus ".fileprovider" and must match a provider
                // declared by the app. getUriForFile throws when the file lies outside that
                // provider's configured paths, and the catch below handles that case.
                val uri = FileProvider.getUriForFile(
                    context,
                    "${context.packageName}.fileprovider",
                    video.file
                )
                
                val shareIntent = Intent(Intent.ACTION_SEND).apply {
                    // The MIME type is always video/mp4, whatever the file's real format is.
                    type = "video/mp4"
                    putExtra(Intent.EXTRA_STREAM, uri)
                    // This flag gives the chosen app temporary read permission for the content
                    // URI; without it, the receiver could not open the file.
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                context.startActivity(
                    Intent.createChooser(shareIntent, "Поделиться видео")
                )
            } else {
                // File doesn't exist
                withContext(Dispatchers.Main) {
                    // Switching to the Main dispatcher keeps the toast on the UI thread, whichever
                    // dispatcher the passed scope uses.
                    Toast.makeText(context, "Видео не найдено", Toast.LENGTH_SHORT).show()
                }
            }
        } catch (e: Exception) {
            Log.e("DownloadedMovies", "Error sharing video", e)
            // Show error to user
            withContext(Dispatchers.Main) {
                // The toast text adds the exception's message after the fixed prefix; the full
                // stack trace goes only to the log above.
                Toast.makeText(context, "Не удалось поделиться видео: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
