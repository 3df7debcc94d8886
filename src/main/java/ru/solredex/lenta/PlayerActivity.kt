/*
 * Plays one video in a full-screen activity with ExoPlayer, taking either a local file path or a
 * remote URL from the launching Intent. The player is built only by initializePlayer, which reads
 * the shared fields currentVideoUrl, videoSource, isLocalFile and currentSpeed. A quality switch
 * releases the player and nulls it, fetches a new URL (a fixed quality through a Python extractor
 * module, or "Авто" through RutubeApi or the saved stream URL), then calls initializePlayer again
 * and seeks to the saved position. Lifecycle callbacks store the playback position per videoId in
 * the "LentaHistory" preferences, and the first build of each viewing sends a statistics request
 * on a background thread.
 */
package ru.solredex.lenta

import android.app.AlertDialog
import android.content.Context
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.widget.Button
import android.widget.PopupMenu
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.WindowCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView

import com.chaquo.python.Python

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@UnstableApi
class PlayerActivity : ComponentActivity() {
    private lateinit var playerView: PlayerView
    /**
     * Null before the first build and between the release and rebuild during a quality switch, so
     * every use goes through a safe call.
     */
    private var player: ExoPlayer? = null
    
    private lateinit var speedButton: Button
    private lateinit var qualityButton: Button
    private lateinit var detailsScroll: ScrollView
    
    /**
     * Kept so a rebuilt player gets the same speed again, because initializePlayer applies it to
     * every new instance.
     */
    private var currentSpeed = 1.0f
    private var videoId: String = ""
    private var videoTitle: String = ""
    private var videoDescription: String = ""

    /**
     * Source that initializePlayer plays; onCreate sets it, and each quality switch replaces it
     * before the rebuild.
     */
    private var currentVideoUrl: String = ""
    /**
     * Only "rutube" and "ytdlp" change behaviour: they make initializePlayer add Origin, Referer
     * and Accept headers to every HTTP request.
     */
    private var videoSource: String = "other"
    /**
     * Copied from currentVideoUrl at the end of onCreate, and replaced when the API path of
     * restartWithAutoQuality gets a new URL; "Авто" reuses it directly when it contains ".m3u8".
     */
    private var originalM3u8Url: String = ""
    
    // Поддержка локальных файлов
    private var localFilePath: String = ""
    /**
     * True only when the "video_path" extra is non-empty and names an existing file; it turns off
     * quality switching, position history and statistics.
     */
    private var isLocalFile: Boolean = false
    
    /**
     * Work launched here runs on the main thread unless a dispatcher is given, and onDestroy
     * cancels the Job, which stops any quality load still pending.
     */
    private val scope = CoroutineScope(Dispatchers.Main + Job())
    private var currentQuality = "Авто"
    /**
     * Position in milliseconds carried across a player rebuild; it keeps its last value when no
     * player exists at the time of capture.
     */
    private var currentPosition: Long = 0
    /**
     * Guards against overlapping quality switches, and also stops initializePlayer from sending
     * statistics for a rebuilt player.
     */
    private var isQualityChanging = false
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player)

        // Lets content draw behind the system bars, so hiding them below leaves the video with the
        // whole screen.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        hideSystemUI()

        playerView = findViewById(R.id.player_view)
        speedButton = findViewById(R.id.speed_button)
        qualityButton = findViewById(R.id.quality_button)
        detailsScroll = findViewById(R.id.details_scroll)

        // Получаем данные из Intent
        videoId = intent.getStringExtra("VIDEO_ID") ?: ""
        videoTitle = intent.getStringExtra("VIDEO_TITLE") ?: "Без названия"
        videoDescription = intent.getStringExtra("VIDEO_DESC") ?: ""
        currentVideoUrl = intent.getStringExtra("VIDEO_URL") ?: ""
        videoSource = intent.getStringExtra("VIDEO_SOURCE") ?: "other"
        
        // Проверяем наличие локального файла
        localFilePath = intent.getStringExtra("video_path") ?: ""
        // If "video_path" is given but the file is missing, isLocalFile stays false and playback
        // falls back to the "VIDEO_URL" extra.
        isLocalFile = localFilePath.isNotEmpty() && File(localFilePath).exists()
        
        // For a local file, the ID and default title come from the file name, e.g.
        // "/sdcard/clip.mp4" gives "clip".
        if (isLocalFile) {
            currentVideoUrl = localFilePath
            videoTitle = intent.getStringExtra("video_title") ?: File(localFilePath).nameWithoutExtension
            videoId = File(localFilePath).nameWithoutExtension
            Log.d("PlayerActivity", "📁 Локальный файл: $localFilePath")
        }

        findViewById<TextView>(R.id.video_title_text).text = videoTitle
        findViewById<TextView>(R.id.video_description_text).text = videoDescription

        speedButton.setOnClickListener { showSpeedMenu(it) }
        qualityButton.setOnClickListener { showQualityDialog() }
        
        // Для локальных файлов скрываем кнопку качества
        if (isLocalFile) {
            qualityButton.visibility = View.GONE
        }

        // Must run after every field above is set; with an empty URL it calls finish(), but
        // onCreate still goes on to the layout call.
        initializePlayer()
        updateLayoutForOrientation(resources.configuration.orientation)
        
        // Set after the player is built, so for a local file it holds the file path; the quality
        // button is hidden in that case.
        originalM3u8Url = currentVideoUrl
        Log.d("PlayerActivity", "💾 Сохранена оригинальная ссылка: ${currentVideoUrl.take(100)}...")
    }

    /**
     * From API 30 the insets controller hides the status and navigation bars, and they come back
     * for a moment on a swipe; older versions only set FLAG_FULLSCREEN.
     */
    private fun hideSystemUI() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.let {
                it.hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
                it.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            @Suppress("DEPRECATION")
            window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
        }
    }

    // ✅ Сохранение позиции (работает только для онлайн видео)
    private fun savePosition() {
        if (isLocalFile) return // Не сохраняем позицию для локальных файлов
        // Example with duration 600000: position 595000 is within the last 10000 ms, so the entry
        // is removed; 60000 is stored; 2000 (not above 3000) writes nothing and keeps any older
        // entry.
        player?.let { exoPlayer ->
            val pos = exoPlayer.currentPosition
            val duration = exoPlayer.duration
            // Duration is not positive until the media length is known, and then nothing is saved.
            if (duration > 0) {
                val prefs = getSharedPreferences("LentaHistory", Context.MODE_PRIVATE)
                if (pos >= duration - 10000) {
                    prefs.edit().remove(videoId).apply()
                } else if (pos > 3000) {
                    prefs.edit().putLong(videoId, pos).apply()
                }
            }
        }
    }

    /**
     * Callers that want a new source must release the player and set it to null first, otherwise
     * this returns at once and the old player stays.
     */
    private fun initializePlayer() {
        if (player != null) return
        
        val url = currentVideoUrl
        if (url.isEmpty()) {
            Log.e("PlayerActivity", "❌ URL пустой, плеер не запустится")
            Toast.makeText(this, "Ошибка: ссылка на видео отсутствует", Toast.LENGTH_LONG).show()
            finish()
            return
        }

        Log.d("PlayerActivity", "🎬 Запуск плеера")
        Log.d("PlayerActivity", "📎 URL: ${url.take(100)}...")
        Log.d("PlayerActivity", "📱 Источник: $videoSource")
        Log.d("PlayerActivity", "📁 Локальный: $isLocalFile")
        
        // Local files go through DefaultMediaSourceFactory with a file URI; remote URLs use an
        // HTTP data source with 15-second connect and read timeouts.
        val mediaSource = if (isLocalFile) {
            // Для локальных файлов используем FileDataSource
            Log.d("PlayerActivity", "📁 Локальный файл, используем FileDataSource")
            val uri = Uri.fromFile(File(localFilePath))
            DefaultMediaSourceFactory(this)
                .createMediaSource(MediaItem.fromUri(uri))
        } else {
            val dataSourceFactory = DefaultHttpDataSource.Factory()
            .setUserAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36")
            .setConnectTimeoutMs(15000)
            .setReadTimeoutMs(15000)
        
        // Stream URLs from both the original source and the extractor get the same Origin and
        // Referer headers.
        if (videoSource == "rutube" || videoSource == "ytdlp") {
            dataSourceFactory.setDefaultRequestProperties(mapOf(
                "Origin" to "https://rutube.ru",
                "Referer" to "https://rutube.ru/",
                "Accept" to "*/*"
            ))
        }
        
        // Chosen by a substring match, so "m3u8" anywhere in the URL, including a query string,
        // selects HLS; every other URL goes to the default factory, which picks the format from
        // the media.
        val msFactory = when {
            url.contains(".m3u8") || url.contains("m3u8") -> {
                Log.d("PlayerActivity", "📀 Используем HlsMediaSource для m3u8")
                // Chunkless preparation lets the HLS source prepare from playlist data alone when
                // it can, without loading the first media segments.
                HlsMediaSource.Factory(dataSourceFactory)
                    .setAllowChunklessPreparation(true)
            }
            else -> {
                Log.d("PlayerActivity", "📀 Используем стандартный MediaSource")
                DefaultMediaSourceFactory(dataSourceFactory)
            }
            }
            msFactory.createMediaSource(MediaItem.fromUri(url))
        }
        
        // Builds the player, attaches it to the view and sets it to start playing as soon as it is
        // ready.
        player = ExoPlayer.Builder(this).build().apply {
            playerView.player = this

            addListener(object : Player.Listener {
                override fun onIsPlayingChanged(isPlaying: Boolean) {
                    // Keeps the screen awake only while the video is actually playing.
                    playerView.keepScreenOn = isPlaying
                }
                // Errors are only logged and shown; the player is not rebuilt or retried here.
                override fun onPlayerError(error: PlaybackException) {
                    Log.e("PlayerActivity", "❌ Ошибка воспроизведения: ${error.message}")
                    Log.e("PlayerActivity", "❌ Код ошибки: ${error.errorCode}")
                    Toast.makeText(this@PlayerActivity, "Ошибка: ${error.message}", Toast.LENGTH_LONG).show()
                }
            })

            setMediaSource(mediaSource)

            // Восстановление только для онлайн видео
            if (!isLocalFile) {
                // The saved position is applied before prepare(); after a quality switch, the
                // caller's own seekTo(currentPosition) then overrides it.
                val resumePos = getSharedPreferences("LentaHistory", MODE_PRIVATE).getLong(videoId, 0)
                if (resumePos > 0) seekTo(resumePos)
            }
            prepare()
            playWhenReady = true
            // Reapplies the speed chosen in the speed menu to each new player instance.
            playbackParameters = PlaybackParameters(currentSpeed)
            
            Log.d("PlayerActivity", "✅ Плеер готов к воспроизведению")
        }
        
        // Отправляем статистику только для онлайн видео.
        // Once a viewing: not for a player rebuilt by a quality switch.
        if (!isLocalFile && !isQualityChanging) {
            sendStatistics(videoId)
        }
    }

    private fun showSpeedMenu(anchor: View) {
        PopupMenu(this, anchor).apply {
            // Each item sets the speed on the live player, stores it for later rebuilds and shows
            // it on the button.
            listOf(0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 2.0f).forEach { s ->
                menu.add("${s}x").setOnMenuItemClickListener {
                    currentSpeed = s
                    player?.playbackParameters = PlaybackParameters(s)
                    speedButton.text = "${s}x"
                    true
                }
            }
        }.show()
    }

    /**
     * Returns at once for local files and while a switch is running, so only one rebuild is ever
     * in progress.
     */
    private fun showQualityDialog() {
        if (isLocalFile) {
            Toast.makeText(this, "Для локального файла качество недоступно", Toast.LENGTH_SHORT).show()
            return
        }
        if (isQualityChanging) {
            Toast.makeText(this, "Идет загрузка качества...", Toast.LENGTH_SHORT).show()
            return
        }
        
        val qualities = arrayOf("Авто", "1080p", "720p", "480p", "360p", "240p", "144p")
        
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Выберите качество")
        builder.setItems(qualities) { _, which ->
            val selected = qualities[which]
            
            // Comparison is against the label of the last successful switch, so choosing the
            // current quality again does nothing.
            if (selected == currentQuality) {
                Toast.makeText(this, "Уже $selected", Toast.LENGTH_SHORT).show()
                return@setItems
            }
            
            // Captures the position before either path releases the player.
            currentPosition = player?.currentPosition ?: currentPosition
            
            if (selected == "Авто") {
                restartWithAutoQuality()
            } else {
                loadQualityWithYtdlp(selected)
            }
        }
        builder.setNegativeButton("Отмена") { dialog, _ -> dialog.dismiss() }
        builder.create().show()
    }

    /**
     * Returns if a switch is already running; loadQualityWithYtdlp clears the flag before it falls
     * back to this method.
     */
    private fun restartWithAutoQuality() {
        if (isQualityChanging) return
        isQualityChanging = true
        
        Toast.makeText(this, "Переключение на Авто...", Toast.LENGTH_SHORT).show()
        // After a failed fixed quality the player is gone already: its saved position stays.
        currentPosition = player?.currentPosition ?: currentPosition
        
        // The old player is released and nulled before the rebuild, so initializePlayer does not
        // return early.
        player?.pause()
        player?.release()
        player = null
        currentQuality = "Авто"
        qualityButton.text = "Авто"
        
        // Forces the header set for the rebuilt player, whatever the source was before.
        videoSource = "rutube"
        
        // Fast path: the saved stream URL is replayed at once with no network call, and the flag
        // is cleared right after the rebuild.
        if (originalM3u8Url.isNotEmpty() && originalM3u8Url.contains(".m3u8")) {
            currentVideoUrl = originalM3u8Url
            initializePlayer()
            player?.seekTo(currentPosition)
            player?.play()
            Toast.makeText(this, "✅ Авто", Toast.LENGTH_SHORT).show()
            isQualityChanging = false
            return
        }
        
        // Runs on the main dispatcher of scope, so the rebuild and the toasts after the RutubeApi
        // calls happen on the main thread.
        scope.launch {
            try {
                var videoIdToUse = videoId
                // Only a 32-character ID is swapped: an ID taken from currentVideoUrl replaces
                // videoId only if it is also 32 characters long, otherwise videoId is used
                // unchanged.
                if (videoIdToUse.length != 32) {
                    val extractedId = RutubeApi.extractVideoId(currentVideoUrl)
                    if (extractedId != null && extractedId.length == 32) {
                        videoIdToUse = extractedId
                        Log.d("PlayerActivity", "🔑 Извлечен ID из URL: $videoIdToUse")
                    }
                }
                
                Log.d("PlayerActivity", "🔑 Используем ID для API: $videoIdToUse (длина: ${videoIdToUse.length})")
                
                // A null result and a null or empty URL each only show a toast; the player is not
                // rebuilt in those cases.
                val playOptions = RutubeApi.getPlayOptions(videoIdToUse)
                if (playOptions != null) {
                    val url = RutubeApi.extractVideoUrl(playOptions)
                    if (url != null && url.isNotEmpty()) {
                        originalM3u8Url = url
                        currentVideoUrl = url
                        initializePlayer()
                        player?.seekTo(currentPosition)
                        player?.play()
                        Toast.makeText(this@PlayerActivity, "✅ Авто", Toast.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(this@PlayerActivity, "❌ Не удалось получить ссылку", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    Toast.makeText(this@PlayerActivity, "❌ Не удалось получить данные видео", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                Log.e("PlayerActivity", "Ошибка переключения", e)
                Toast.makeText(this@PlayerActivity, "❌ Ошибка: ${e.message}", Toast.LENGTH_SHORT).show()
            }
            // Placed after the try/catch, so the flag is cleared on success, on failure and on an
            // exception alike.
            isQualityChanging = false
        }
    }

    /**
     * The flag is set here without a check, because showQualityDialog has already refused while a
     * switch is running.
     */
    private fun loadQualityWithYtdlp(quality: String) {
        isQualityChanging = true
        Toast.makeText(this, "Загрузка $quality...", Toast.LENGTH_LONG).show()
        
        currentPosition = player?.currentPosition ?: currentPosition
        player?.pause()
        player?.release()
        player = null
        
        // The extractor call blocks, so it runs on the IO dispatcher; the view and player work is
        // then done back on Main.
        scope.launch(Dispatchers.IO) {
            try {
                Log.d("PlayerActivity", "📱 Запрос качества для videoId: $videoId (длина: ${videoId.length})")
                val videoUrl = getVideoWithYtdlp(videoId, quality)
                
                // On success the quality label and videoSource change only after a URL is actually
                // obtained, so a failed load leaves the old label in place.
                withContext(Dispatchers.Main) {
                    if (videoUrl != null && videoUrl.isNotEmpty()) {
                        currentQuality = quality
                        qualityButton.text = quality
                        videoSource = "ytdlp"
                        currentVideoUrl = videoUrl
                        initializePlayer()
                        player?.seekTo(currentPosition)
                        player?.play()
                        Toast.makeText(this@PlayerActivity, "✅ $quality", Toast.LENGTH_SHORT).show()
                        isQualityChanging = false
                    } else {
                        Toast.makeText(this@PlayerActivity, "❌ Не удалось загрузить $quality", Toast.LENGTH_SHORT).show()
                        // The flag must be cleared first, otherwise the fallback returns immediately
                        isQualityChanging = false
                        restartWithAutoQuality()
                    }
                }
            } catch (e: Exception) {
                Log.e("PlayerActivity", "Ошибка загрузки качества", e)
                withContext(Dispatchers.Main) {
                    Toast.makeText(this@PlayerActivity, "❌ Ошибка: ${e.message}", Toast.LENGTH_SHORT).show()
                    isQualityChanging = false
                    restartWithAutoQuality()
                }
            }
        }
    }

    /**
     * Builds a page URL from videoId and asks the Python module "extractor" for a stream URL at
     * the given quality; any exception, a result starting with "ERROR_PY:", an empty result or the
     * text "None" gives null.
     */
    private suspend fun getVideoWithYtdlp(videoId: String, quality: String): String? {
        return withContext(Dispatchers.IO) {
            try {
                val py = Python.getInstance()
                try {
                    // Drop the cached extractor module so it is imported afresh
                    val sys = py.getModule("sys")
                    // Removing the entry from sys.modules makes the following getModule import the
                    // module again; if this fails, only a warning is logged and the cached module
                    // is used.
                    sys.get("modules")?.callAttr("pop", "extractor", null)
                } catch (e: Exception) {
                    Log.w("PlayerActivity", "Python cache clear skipped")
                }
                val module = py.getModule("extractor")
                
                val url = "https://rutube.ru/video/$videoId/"
                Log.d("PlayerActivity", "🔗 Запрос к yt-dlp: $url, качество: $quality")
                // A null return from callAttr turns into an empty string and is then treated as a
                // failure.
                val result = module.callAttr("get_video_with_quality", url, quality)?.toString() ?: ""
                
                Log.d("PlayerActivity", "🎬 Получен URL для $quality: ${result.take(100)}...")
                
                if (result.startsWith("ERROR_PY:")) {
                    Log.e("PlayerActivity", "❌ yt-dlp ошибка: $result")
                    null
                } else if (result.isNotEmpty() && result != "None") result else null
            } catch (e: Exception) {
                Log.e("PlayerActivity", "Ошибка yt-dlp", e)
                null
            }
        }
    }

    /**
     * Applies the same layout rules as onCreate, so both orientations look alike however they are
     * reached.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        updateLayoutForOrientation(newConfig.orientation)
    }

    private fun updateLayoutForOrientation(orientation: Int) {
        val params = playerView.layoutParams as ConstraintLayout.LayoutParams
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            params.height = ConstraintLayout.LayoutParams.MATCH_PARENT
            detailsScroll.visibility = View.GONE
        } else {
            // 250 dp converted to pixels; at density 2.75 that is 687 px, because toInt()
            // truncates.
            params.height = (250 * resources.displayMetrics.density).toInt()
            detailsScroll.visibility = View.VISIBLE
        }
        playerView.layoutParams = params
    }

    override fun onResume() { 
        super.onResume()
        // onStop left the player idle: prepare it again (a no-op for a prepared one)
        player?.prepare()
        player?.play() 
    }
    
    /**
     * Saves the position first, while the player still reports it, and then pauses.
     */
    override fun onPause() { 
        super.onPause()
        savePosition() 
        player?.pause() 
    }
    
    /**
     * stop() drops the loaded media, which is why onResume calls prepare() again; the position is
     * saved before that happens.
     */
    override fun onStop() { 
        super.onStop()
        savePosition() 
        player?.stop() 
    }
    
    /**
     * Saves the position, then releases the player, and cancels scope so no coroutine rebuilds a
     * player after destruction.
     */
    override fun onDestroy() { 
        super.onDestroy()
        savePosition() 
        player?.release()
        player = null
        scope.cancel()
    }

    /**
     * Called once per viewing from initializePlayer; it returns at once for an empty ID or a local
     * file.
     */
    private fun sendStatistics(videoId: String) {
        if (videoId.isEmpty() || isLocalFile) return
        val name = applicationInfo.loadLabel(packageManager).toString()
        // If the package lookup throws, the version header is sent as "1.0".
        val ver = try { packageManager.getPackageInfo(packageName, 0).versionName } catch (_: Exception) { "1.0" }
        // If the device ID lookup returns null, "unknown" is sent instead.
        val deviceId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown"
        val model = android.os.Build.MODEL
        val manufacturer = android.os.Build.MANUFACTURER
        // The request runs on a plain thread that nothing tracks or cancels, and exceptions are
        // only printed.
        Thread {
            try {
                val url = URL("https://api.lenta-stats.example/blogs/blogsapi.php?action=video&id=" + URLEncoder.encode(videoId, "UTF-8"))
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = 5000
                conn.setRequestProperty("X-App-Name", name)
                conn.setRequestProperty("X-App-Version", ver)
                conn.setRequestProperty("X-Device-ID", deviceId)
                conn.setRequestProperty("X-Platform", "Android")
                conn.setRequestProperty("X-Device-Model", model)
                conn.setRequestProperty("X-Device-Manufacturer", manufacturer)
                // Reading responseCode sends the GET and waits for the status; the status and body
                // are then ignored.
                conn.responseCode
                conn.disconnect()
            } catch (e: Exception) { e.printStackTrace() }
        }.start()
    }
}
