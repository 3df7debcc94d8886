/*
 * Runs one video download at a time as a foreground service. A start intent fixes the download id,
 * shows the ongoing notification and launches a coroutine. That coroutine fetches an optional
 * thumbnail, then calls the Python "downloader" module's download_to_file with a format string and
 * a progress callback. The callback, the cancel path and the end of the job all report through the
 * same notification id and through package-limited broadcasts that carry currentDownloadId.
 * isCancelling is set by cancelDownload and cleared by startDownload; it decides whether the job's
 * end counts as a cancel, an error or a success, and which path stops the service.
 */
package ru.solredex.lenta

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat
import com.chaquo.python.Python
import com.chaquo.python.android.AndroidPlatform
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class DownloadService : Service() {

    private lateinit var notificationManager: NotificationManager
    /**
     * Uses the IO dispatcher for the blocking download. SupervisorJob keeps one failed child, such
     * as a callback launch, from cancelling the scope and the other jobs in it.
     */
    val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * The running download's job; its isActive is what the start refusal and the status check
     * test.
     */
    private var currentDownloadJob: Job? = null
    /**
     * Stamped on every progress, complete and default error broadcast, and used as the
     * SharedPreferences key for the thumbnail record. It keeps its value after a download ends.
     */
    private var currentDownloadId = ""
    /**
     * While true, the job's end is treated as a cancel and the delayed stop in cancelDownload goes
     * ahead.
     */
    var isCancelling = false

    companion object {
        const val NOTIFICATION_CHANNEL_ID = "download_channel"
        const val NOTIFICATION_ID = 1001
        const val ACTION_START_DOWNLOAD = "START_DOWNLOAD"
        const val ACTION_CANCEL_DOWNLOAD = "CANCEL_DOWNLOAD"
        const val BROADCAST_PROGRESS = "DOWNLOAD_PROGRESS"
        const val BROADCAST_COMPLETE = "DOWNLOAD_COMPLETE"
        const val BROADCAST_ERROR = "DOWNLOAD_ERROR"
        const val EXTRA_VIDEO_URL = "video_url"
        const val EXTRA_VIDEO_TITLE = "video_title"
        const val EXTRA_QUALITY = "quality"
        const val EXTRA_PROGRESS = "progress"
        const val EXTRA_STATUS = "status"
        const val EXTRA_VIDEO_ID = "video_id"
    }

    override fun onCreate() {
        super.onCreate()
        // The channel must exist before startForeground posts the first notification on it.
        notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        createNotificationChannel()

        // The Python runtime is started once per process; a failure here is only logged and the
        // service keeps running.
        try {
            if (!Python.isStarted()) {
                Python.start(AndroidPlatform(this))
            }
        } catch (e: Exception) {
            Log.e("DownloadService", "Failed to initialize Python", e)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START_DOWNLOAD -> {
                // A start without a URL is dropped before anything is set up. The other extras
                // have defaults: title "video", quality "best", an id from the current millis, and
                // an empty thumbnail URL, which skips the thumbnail step.
                val videoUrl = intent.getStringExtra(EXTRA_VIDEO_URL) ?: return START_NOT_STICKY
                val videoTitle = intent.getStringExtra(EXTRA_VIDEO_TITLE) ?: "video"
                val quality = intent.getStringExtra(EXTRA_QUALITY) ?: "best"
                val videoId = intent.getStringExtra(EXTRA_VIDEO_ID) ?: System.currentTimeMillis().toString()
                val thumbnailUrl = intent.getStringExtra("THUMB_URL") ?: ""

                // One download at a time: a start while another runs is refused, and its screen
                // told so (the running one keeps the id, the notification and the service).
                if (currentDownloadJob?.isActive == true) {
                    sendErrorBroadcast("Уже идёт другая загрузка", videoId)
                    return START_NOT_STICKY
                }
                startDownload(videoUrl, videoTitle, videoId, quality, thumbnailUrl)
            }
            ACTION_CANCEL_DOWNLOAD -> {
                cancelDownload()
            }
            "CHECK_STATUS" -> {
                val videoId = intent.getStringExtra(EXTRA_VIDEO_ID) ?: ""
                // Replies only for the active download id and only while it runs and is not being
                // cancelled. A check that found no download (nor a cancel to finish) stops the
                // service it started.
                if (videoId == currentDownloadId && currentDownloadJob?.isActive == true && !isCancelling) {
                    sendProgressBroadcast(0, "Загрузка уже выполняется...")
                } else if (currentDownloadJob?.isActive != true && !isCancelling) {
                    stopSelf(startId)
                }
            }
        }
        return START_NOT_STICKY
    }

    private fun startDownload(
        videoUrl: String,
        videoTitle: String,
        videoId: String,
        quality: String,
        thumbnailUrl: String
    ) {
        // These are set before startForeground and the launch. The first broadcasts then already
        // carry the new id, and a delayed stop still pending from an earlier cancel finds
        // isCancelling false and does nothing.
        currentDownloadId = videoId
        isCancelling = false
        // Progress 0 with exactly this title is the one case createNotification draws as an
        // indeterminate bar.
        startForeground(NOTIFICATION_ID, createNotification("Подготовка...", 0))

        currentDownloadJob = scope.launch {
            try {
                delay(100)

                val py = Python.getInstance()
                val module = py.getModule("downloader")

                // Keeps Latin and Cyrillic letters, digits, whitespace and hyphens, collapses
                // whitespace runs and caps the result at 100 characters. For example, "Cat: the
                // movie! (2)" becomes "Cat the movie 2".
                val cleanTitle = videoTitle
                    .replace(Regex("[^a-zA-Zа-яА-Я0-9\\s-]"), "")
                    .replace(Regex("\\s+"), " ")
                    .trim()
                    .take(100)

                val timestamp = java.text.SimpleDateFormat("yyyyMMdd_HHmmss", java.util.Locale.getDefault())
                    .format(java.util.Date())

                // For example, "Cat the movie 2 [720]_" followed by the timestamp and ".mp4". The
                // seconds-level timestamp keeps repeated downloads of one video from sharing a
                // name.
                val fileName = "$cleanTitle [$quality]_$timestamp.mp4"

                val downloadsDir = android.os.Environment.getExternalStoragePublicDirectory(
                    android.os.Environment.DIRECTORY_DOWNLOADS
                )
                // The files go to the public Downloads directory under "lenta", which is created
                // on first use.
                val targetDir = File(downloadsDir, "lenta")
                if (!targetDir.exists()) targetDir.mkdirs()
                val outputPath = File(targetDir, fileName).absolutePath

                // A thumbnail that fails yields null, and the video download goes on without a
                // stored record.
                if (thumbnailUrl.isNotEmpty()) {
                    sendProgressBroadcast(2, "Загрузка превью...")
                    updateNotification(2, "Загрузка превью...")

                    val thumbnailPath = downloadThumbnailFromUrl(thumbnailUrl, targetDir, fileName)
                    if (thumbnailPath != null) {
                        saveThumbnailPath(outputPath, thumbnailPath)
                    }
                }

                updateNotification(3, "Подготовка к загрузке видео...")
                sendProgressBroadcast(3, "Подготовка к загрузке видео...")

                // The selector string is passed as the fourth argument to download_to_file; any
                // unknown quality value gets the same string as "best".
                val format = when (quality) {
                    "1080" -> "best[height<=1080][ext=mp4]/best[height<=1080]/best[ext=mp4]/best"
                    "720" -> "best[height<=720][ext=mp4]/best[height<=720]/best[ext=mp4]/best"
                    "480" -> "best[height<=480][ext=mp4]/best[height<=480]/best[ext=mp4]/best"
                    "360" -> "best[height<=360][ext=mp4]/best[height<=360]/best[ext=mp4]/best"
                    "144" -> "best[height<=144][ext=mp4]/best[height<=144]/best[ext=mp4]/best"
                    "best" -> "best[ext=mp4]/best"
                    else -> "best[ext=mp4]/best"
                }

                val callback = object : PythonCallback() {
                    override fun onProgressMessage(message: String, percent: Int) {
                        // The callback may arrive on a non-main thread, so notification and
                        // broadcast work is moved to Main, launched there in the order of the calls.
                        scope.launch(Dispatchers.Main) {
                            // Only 0..100 and the codes -3 and -4 are acted on; any other percent
                            // is ignored. -3 is broadcast as -1 (cancel) and -4 as -2 (error,
                            // carrying the Python message).
                            when {
                                percent in 0..100 -> {
                                    val safeProgress = percent.coerceIn(0, 100)
                                    updateNotification(safeProgress, message)
                                    sendProgressBroadcast(safeProgress, message)
                                }
                                percent == -3 -> {
                                    updateNotification(0, "Отменено")
                                    sendProgressBroadcast(-1, "Загрузка отменена")
                                }
                                percent == -4 -> {
                                    updateNotification(0, "Ошибка")
                                    sendProgressBroadcast(-2, message)
                                }
                            }
                        }
                    }
                }

                try {
                    // Blocks this IO thread until the Python function returns. Coroutine
                    // cancellation is cooperative and does not interrupt the call, which is why
                    // cancelDownload also calls cancel_download.
                    module.callAttr("download_to_file", videoUrl, outputPath, callback, format)

                    // Success needs the file to exist and be non-empty. Otherwise the thrown
                    // exception goes through the catch below and surfaces as an error.
                    if (!isCancelling) {
                        val outputFile = File(outputPath)
                        if (outputFile.exists() && outputFile.length() > 0) {
                            updateNotification(100, "Загрузка завершена!")
                            sendCompleteBroadcast(outputPath)

                            // Scanning makes the files visible to media apps. The jpg name is
                            // derived the same way as in downloadThumbnailFromUrl, so it finds the
                            // saved thumbnail.
                            scanFile(outputFile)
                            val thumbFile = File(targetDir, fileName.replace(".mp4", ".jpg"))
                            if (thumbFile.exists()) {
                                scanFile(thumbFile)
                            }
                        } else if (!isCancelling) {
                            throw Exception("Файл не создан или пустой")
                        }
                    }

                } catch (e: Exception) {
                    // A Python failure whose message contains "cancelled" counts as a cancel even
                    // when isCancelling is false. Any other failure is rethrown with a prefix and
                    // handled on the outer error path.
                    if (!isCancelling && e.message?.contains("cancelled", ignoreCase = true) != true) {
                        throw Exception("Ошибка при вызове функции загрузки: ${e.message}")
                    } else {
                        sendProgressBroadcast(-1, "Загрузка отменена")
                    }
                }

                // A cancelled job does not stop the service here; the delayed stop in
                // cancelDownload does that.
                if (isCancelling) {
                    return@launch
                }

                // The finished notification stays up for 3 s, then is removed together with the
                // service.
                delay(3000)
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()

            } catch (e: Exception) {
                Log.e("DownloadService", "Download error", e)
                // A CancellationException thrown by a delay after cancelDownload also lands here,
                // because it is an Exception; with isCancelling set, the service stops at once.
                if (isCancelling) {
                    sendProgressBroadcast(-1, "Загрузка отменена")
                    stopForeground(STOP_FOREGROUND_REMOVE)
                    stopSelf()
                } else {
                    updateNotification(0, "Ошибка: ${e.message}")
                    sendErrorBroadcast(e.message ?: "Unknown error")
                    delay(3000)
                    stopForeground(STOP_FOREGROUND_REMOVE)
                    stopSelf()
                }
            }
        }
    }

    /**
     * Saves the image next to the video under the video's name with .jpg, re-encoded as JPEG at
     * quality 90, and returns its path. It returns null on any failure: a connection that is not
     * HTTPS failing the cast, a 10 s timeout, or an undecodable stream.
     */
    private suspend fun downloadThumbnailFromUrl(thumbnailUrl: String, outputDir: File, videoFileName: String): String? {
        return withContext(Dispatchers.IO) {
            try {
                if (thumbnailUrl.isEmpty()) {
                    return@withContext null
                }

                val jpgFileName = videoFileName.replace(".mp4", ".jpg")
                val thumbnailFile = File(outputDir, jpgFileName)
                val thumbnailPath = thumbnailFile.absolutePath

                val url = java.net.URL(thumbnailUrl)
                val connection = url.openConnection() as javax.net.ssl.HttpsURLConnection

                connection.connectTimeout = 10000
                connection.readTimeout = 10000
                connection.doInput = true

                val inputStream = connection.inputStream
                val bitmap = android.graphics.BitmapFactory.decodeStream(inputStream)

                if (bitmap != null) {
                    val outputStream = java.io.FileOutputStream(thumbnailPath)
                    bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, outputStream)
                    outputStream.close()

                    inputStream.close()
                    return@withContext thumbnailPath
                }

                inputStream.close()
                return@withContext null

            } catch (e: Exception) {
                Log.e("DownloadService", "Error downloading thumbnail", e)
                return@withContext null
            }
        }
    }

    /**
     * Merges into the JSON stored under the current download id in "DownloadedVideos", overwriting
     * only these three keys and keeping any others. apply writes asynchronously, and errors are
     * only logged.
     */
    private fun saveThumbnailPath(videoPath: String, thumbnailPath: String) {
        try {
            val prefs = getSharedPreferences("DownloadedVideos", Context.MODE_PRIVATE)
            val existingJson = prefs.getString(currentDownloadId, null)
            val jsonObject = if (existingJson != null) {
                JSONObject(existingJson)
            } else {
                JSONObject()
            }

            jsonObject.put("video_path", videoPath)
            jsonObject.put("thumbnail_path", thumbnailPath)
            jsonObject.put("timestamp", System.currentTimeMillis())

            prefs.edit().putString(currentDownloadId, jsonObject.toString()).apply()

        } catch (e: Exception) {
            Log.e("DownloadService", "Error saving thumbnail path", e)
        }
    }

    private fun cancelDownload() {
        // The flag is set first so the job's checks already see the cancel. The Python cancel runs
        // on its own thread so the main thread does not wait on it. The UI update is posted to the
        // main looper.
        isCancelling = true

        currentDownloadJob?.cancel()

        Thread {
            try {
                val py = Python.getInstance()
                val module = py.getModule("downloader")
                module.callAttr("cancel_download")
            } catch (e: Exception) {
                Log.e("DownloadService", "Error in cancel_download", e)
            }
        }.start()

        Handler(Looper.getMainLooper()).post {
            updateNotification(0, "Отменяется...")
            sendProgressBroadcast(-1, "Отмена загрузки...")
        }

        // The service stops after 2 s whether or not the Python cancel has returned, unless a new
        // download has started since (it clears isCancelling).
        Handler(Looper.getMainLooper()).postDelayed({
            if (isCancelling) {
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
        }, 2000)
    }

    private fun scanFile(file: File) {
        try {
            // Any extension other than "jpg" is scanned as video/mp4.
            val mimeType = if (file.extension == "jpg") "image/jpeg" else "video/mp4"
            android.media.MediaScannerConnection.scanFile(
                this,
                arrayOf(file.absolutePath),
                arrayOf(mimeType),
                null
            )
        } catch (e: Exception) {
            Log.e("DownloadService", "Failed to scan file", e)
        }
    }

    private fun createNotificationChannel() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                NOTIFICATION_CHANNEL_ID,
                "Загрузка видео",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "Уведомления о загрузке видео"
                setShowBadge(false)
            }
            notificationManager.createNotificationChannel(channel)
        }
    }

    /**
     * A progress of 1..99 draws a determinate bar, and 0 with the preparing title draws an
     * indeterminate one; anything else draws no bar. For example, 100 gets neither a bar nor a
     * cancel button, while 0 with "Отменяется..." gets no bar but keeps the button.
     */
    private fun createNotification(title: String, progress: Int): Notification {
        val builder = NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
            .setContentTitle("Z-Лента - Загрузка видео")
            .setContentText(title)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)

        if (progress > 0 && progress < 100) {
            builder.setProgress(100, progress, false)
        } else if (progress == 0 && title == "Подготовка...") {
            builder.setProgress(0, 0, true)
        }

        if (progress in 0..99 && title != "Отменено" && !title.startsWith("Ошибка")) {
            val cancelIntent = Intent(this, DownloadService::class.java).apply {
                action = ACTION_CANCEL_DOWNLOAD
            }
            // Request code 0 with FLAG_UPDATE_CURRENT makes every notification reuse one
            // PendingIntent, which sends ACTION_CANCEL_DOWNLOAD back to this service.
            val pendingCancelIntent = PendingIntent.getService(
                this, 0, cancelIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            builder.addAction(
                android.R.drawable.ic_menu_close_clear_cancel,
                "Отмена",
                pendingCancelIntent
            )
        }

        return builder.build()
    }

    private fun updateNotification(progress: Int, title: String) {
        // Reposting under the same id replaces the foreground notification in place.
        notificationManager.notify(NOTIFICATION_ID, createNotification(title, progress))
    }

    /**
     * setPackage limits delivery to this app's receivers. Besides 0..100, progress carries -1 for
     * a cancel and -2 for an error.
     */
    private fun sendProgressBroadcast(progress: Int, status: String) {
        val intent = Intent(BROADCAST_PROGRESS).apply {
            setPackage(packageName)
            putExtra(EXTRA_PROGRESS, progress)
            putExtra(EXTRA_STATUS, status)
            putExtra(EXTRA_VIDEO_ID, currentDownloadId)
        }
        sendBroadcast(intent)
    }

    private fun sendCompleteBroadcast(filePath: String) {
        val intent = Intent(BROADCAST_COMPLETE).apply {
            setPackage(packageName)
            putExtra("file_path", filePath)
            putExtra(EXTRA_VIDEO_ID, currentDownloadId)
        }
        sendBroadcast(intent)
    }

    /**
     * The videoId parameter lets the refusal in onStartCommand answer with the refused request's
     * id instead of the running one.
     */
    private fun sendErrorBroadcast(error: String, videoId: String = currentDownloadId) {
        val intent = Intent(BROADCAST_ERROR).apply {
            setPackage(packageName)
            putExtra("error", error)
            putExtra(EXTRA_VIDEO_ID, videoId)
        }
        sendBroadcast(intent)
    }

    /**
     * The service is start-only; binding returns no binder.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        super.onDestroy()
        // Cancels the download job and any pending callback launches. A Python call already
        // running is not interrupted by this.
        scope.cancel()
    }
}
