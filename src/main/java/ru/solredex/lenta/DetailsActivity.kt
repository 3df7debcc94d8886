/*
 * Rebuilds a VideoItem from the launching intent's extras and shows it on a scrolling details
 * screen. DetailsActivity reads each field once in onCreate, then hands the item to DetailsScreen
 * with finish as the back action. The screen stacks a cropped 16:9 thumbnail, the title, the
 * author, a line of duration, views and date, an optional 18+ mark, the play and download buttons
 * and the description. Play goes to playVideo with the screen's coroutine scope, and download goes
 * to openDownload.
 */
package ru.solredex.lenta

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

/** What openDetails sends about a video, with its play and download buttons. */
class DetailsActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Each missing extra falls back to an empty string, 0 or false, so an intent with no
        // extras still yields a complete VideoItem, with empty URLs and an empty title.
        val video = VideoItem(
            id = intent.getStringExtra("VIDEO_ID") ?: "",
            title = intent.getStringExtra("VIDEO_TITLE") ?: "",
            videoUrl = intent.getStringExtra("VIDEO_URL") ?: "",
            thumbnailUrl = intent.getStringExtra("THUMB_URL") ?: "",
            authorName = intent.getStringExtra("AUTHOR_NAME") ?: "",
            description = intent.getStringExtra("VIDEO_DESC") ?: "",
            duration = intent.getIntExtra("DURATION", 0),
            hits = intent.getLongExtra("HITS", 0L),
            publicationDate = intent.getStringExtra("PUBLICATION_DATE") ?: "",
            isAdult = intent.getBooleanExtra("IS_ADULT", false)
        )
        setContent { LentaTheme { DetailsScreen(video, onBack = { finish() }) } }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DetailsScreen(video: VideoItem, onBack: () -> Unit) {
    val context = LocalContext.current
    // This scope is tied to the composition and is cancelled when the screen leaves it. It is
    // passed to playVideo, so any work playVideo launches in it ends with the screen.
    val scope = rememberCoroutineScope()
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Подробнее") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")
                    }
                }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .padding(padding)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp)
        ) {
            AsyncImage(
                model = video.thumbnailUrl,
                contentDescription = null,
                modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f),
                contentScale = ContentScale.Crop
            )
            Spacer(Modifier.height(12.dp))
            Text(video.title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            Text(video.authorName, color = MaterialTheme.colorScheme.primary)
            Spacer(Modifier.height(4.dp))
            Row {
                // Duration and hits are formatted through ApiUtils, but the date is shown as the
                // intent carried it. For example, a duration of 3725 and hits of 1500 give
                // "1:02:05 • 👁 1,5 тыс. • " followed by the date.
                Text(
                    "${ApiUtils.formatDuration(video.duration)} • 👁 ${ApiUtils.formatHits(video.hits)} • ${video.publicationDate}",
                    color = Color.Gray
                )
                // A missing IS_ADULT extra reads as false, so the red mark appears only when the
                // sender set the flag.
                if (video.isAdult) {
                    Spacer(Modifier.width(8.dp))
                    Text("18+", color = Color.Red, fontWeight = FontWeight.Bold)
                }
            }
            Spacer(Modifier.height(12.dp))
            Row {
                Button(onClick = { playVideo(context, video, scope) }) { Text("Воспроизвести") }
                Spacer(Modifier.width(12.dp))
                OutlinedButton(onClick = { openDownload(context, video) }) { Text("Скачать") }
            }
            Spacer(Modifier.height(12.dp))
            // The Column's verticalScroll lets a long description scroll together with the rest of
            // the content above it.
            Text(video.description)
        }
    }
}
