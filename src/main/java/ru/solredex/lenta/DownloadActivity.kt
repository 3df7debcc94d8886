/*
 * Shows a screen where a logged-in user picks a video quality and then starts, follows and cancels
 * a background download of one video through DownloadService. onCreate checks for a stored user,
 * reads the video extras and builds the views. It then registers progressReceiver and sends a
 * CHECK_STATUS request. Starting a download sends a START_DOWNLOAD intent with the chosen quality
 * value. Progress, completion and error come back as broadcasts matched by video id, and the
 * receiver routes them to onDownloadComplete, onDownloadCancelled or onDownloadError. The
 * isDownloading flag is shared by the receiver and both button handlers, and it decides whether
 * the download button acts and whether the cancel button cancels or closes the screen.
 */
package ru.solredex.lenta

import android.Manifest
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat

import java.io.File

class DownloadActivity : ComponentActivity() {

    private lateinit var qualitySpinner: Spinner
    private lateinit var progressBar: ProgressBar
    private lateinit var progressText: TextView
    private lateinit var statusText: TextView
    private lateinit var downloadButton: Button
    private lateinit var cancelButton: Button
    private lateinit var fileSizeText: TextView
    private lateinit var downloadedMoviesButton: Button
    /**
     * Set to true by startDownload and by every 0..100 progress broadcast. Set to false by
     * cancelDownload and the three outcome handlers. Both button handlers branch on it.
     */
    private var isDownloading = false
    private var videoId = ""
    private var videoTitle = ""
    private var videoUrl = ""
    private var videoThumb = ""
    /**
     * Always holds one entry of qualityValues and is sent as the "quality" extra. The default
     * "best" matches spinner position 0.
     */
    private var selectedQuality = "best"

    // Флаг для отслеживания, зарегистрирован ли ресивер
    private var isReceiverRegistered = false

    // Список качеств
    private val qualities = listOf(
        "ЛУЧШЕЕ",
        "1080p FullHD",
        "720p HD",
        "480p SD",
        "360p",

        "144p МИН"
    )

    /**
     * Parallel to qualities: onItemSelected maps a spinner position to the same index here, so
     * both lists must keep the same length and order. For example, position 2 "720p HD" sends
     * "720".
     */
    private val qualityValues = listOf(
        "best",

        "1080",
        "720",
        "480",
        "360",

        "144"
    )

    /**
     * Read by the TV adapter to mark the chosen row, and kept in step with selectedQuality by
     * onItemSelected.
     */
    private var selectedPosition = 0

    // Определяем, TV или телефон
    private val isTV by lazy {
        // Evaluated lazily on first access, which is in initViews, and it picks the TV or phone
        // behaviour for focus, adapter and spinner styling.
        packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
    }

    /**
     * Registered from onCreate or onResume and unregistered only in onDestroy, so it keeps
     * updating the views while the activity is paused or stopped.
     */
    private val progressReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "DOWNLOAD_PROGRESS" -> {
                    // Negative values are status codes: -1 and -3 mean cancelled, -2 and -4 mean
                    // error, and 0..100 is progress. Any other value, such as -5 or 150, is
                    // ignored, and a missing extra reads as 0%.
                    val percentage = intent.getIntExtra("progress", 0)
                    val status = intent.getStringExtra("status") ?: ""
                    val receivedVideoId = intent.getStringExtra("video_id") ?: ""

                    // Broadcasts for any other video are dropped, so one screen reacts only to its
                    // own download.
                    if (receivedVideoId == videoId) {
                        when {
                            percentage == -1 -> {
                                // Отмена
                                onDownloadCancelled()
                            }

                            percentage == -3 -> {
                                // Любая другая отмена
                                onDownloadCancelled()
                            }

                            percentage == -2 -> {
                                // Любая ошибка
                                onDownloadError(status)
                            }

                            percentage == -4 -> {
                                // Любая другая ошибка
                                onDownloadError(status)
                            }

                            // For example, percentage 42 sets the bar to 42, shows "42%" and locks
                            // the download button. Setting isDownloading here also lets a screen
                            // opened mid-download, after CHECK_STATUS, pick up the running state.
                            percentage in 0..100 -> {
                                // Обычный прогресс
                                progressBar.isIndeterminate = false
                                progressBar.progress = percentage
                                progressText.text = "$percentage%"
                                statusText.text = status
                                isDownloading = true
                                downloadButton.isEnabled = false
                                downloadButton.text = "Загрузка..."
                                cancelButton.text = "Отмена"
                                cancelButton.isEnabled = true

                                // A value of 100 finishes the UI directly, without waiting for a
                                // separate DOWNLOAD_COMPLETE.
                                if (percentage >= 100) {
                                    onDownloadComplete()
                                }
                            }
                        }
                    }
                }

                "DOWNLOAD_COMPLETE" -> {
                    val receivedVideoId = intent.getStringExtra("video_id") ?: ""
                    if (receivedVideoId == videoId) {
                        onDownloadComplete()
                    }
                }

                "DOWNLOAD_ERROR" -> {
                    val receivedVideoId = intent.getStringExtra("video_id") ?: ""
                    // The fallback text is shown in both the status line and the toast.
                    val error = intent.getStringExtra("error") ?: "Unknown error"
                    if (receivedVideoId == videoId) {
                        onDownloadError(error)
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)



        // ✅ ПРОВЕРКА АВТОРИЗАЦИИ
        val prefs = getSharedPreferences("LentaPrefs", MODE_PRIVATE)
        // -1 is the default when no user id is stored. Returning before setContentView means no
        // view is created; onDestroy still runs, but unregisterProgressReceiver returns early
        // because the flag is still false.
        val userId = prefs.getInt("user_id", -1)
        if (userId == -1) {
            Toast.makeText(this, "Скачивание доступно только авторизованным", Toast.LENGTH_LONG).show()
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return
        }

        setContentView(R.layout.activity_download)

        // The extras must be read before initViews, which writes videoTitle into the title view,
        // and before checkIfFileExists, which builds the file name from it.
        videoId = intent.getStringExtra("VIDEO_ID") ?: ""
        videoTitle = intent.getStringExtra("VIDEO_TITLE") ?: "Видео"
        videoUrl = intent.getStringExtra("VIDEO_URL") ?: ""
        videoThumb = intent.getStringExtra("THUMB_URL") ?: ""

        // initViews has to run first because the later steps use the lateinit views it assigns.
        initViews()
        setupSpinner()
        setupSpinnerFocus()
        setupButtons()
        checkPermissions()
        // Called here only for its side effect of showing or hiding the "already downloaded"
        // label; the result is ignored.
        checkIfFileExists()
        // Регистрируем ресивер
        registerProgressReceiver()
        // Проверяем, не загружается ли уже видео
        checkIfAlreadyDownloading()
    }

    private fun registerProgressReceiver() {
        // Prevents a second registration when onResume follows onCreate.
        if (isReceiverRegistered) return

        val filter = IntentFilter().apply {
            addAction("DOWNLOAD_PROGRESS")
            addAction("DOWNLOAD_COMPLETE")
            addAction("DOWNLOAD_ERROR")
        }

        try {
            // From API 33 the not-exported flag is passed, so broadcasts from other apps are not
            // delivered to this receiver. Older versions use the two-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(progressReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                registerReceiver(progressReceiver, filter)
            }
            // The flag is set only after registration succeeds, so a failed attempt is retried on
            // the next onResume.
            isReceiverRegistered = true
        } catch (e: Exception) {
            Log.e("DownloadActivity", "Error registering receiver", e)
        }
    }

    private fun unregisterProgressReceiver() {
        if (!isReceiverRegistered) return

        try {
            unregisterReceiver(progressReceiver)
            // If unregistering throws, the flag stays true.
            isReceiverRegistered = false
        } catch (e: Exception) {
            Log.e("DownloadActivity", "Error unregistering receiver", e)
        }
    }

    /**
     * Asks the service about this videoId. Any answer that comes back as one of the three
     * broadcasts reaches progressReceiver, which is why the receiver is registered first in
     * onCreate.
     */
    private fun checkIfAlreadyDownloading() {
        // Запрашиваем у сервиса текущий статус
        val intent = Intent(this, DownloadService::class.java).apply {
            action = "CHECK_STATUS"
            putExtra("video_id", videoId)
        }
        startService(intent)
    }

    override fun onResume() {
        super.onResume()
        // Перерегистрируем ресивер при возвращении
        if (!isReceiverRegistered) {
            registerProgressReceiver()
        }
    }

    private fun setupSpinnerFocus() {
        if (isTV) {
            // On TV, focus swaps the spinner between two background drawables and plays a
            // navigation sound when focus arrives.
            qualitySpinner.setOnFocusChangeListener { view, hasFocus ->
                if (hasFocus) {
                    view.setBackgroundResource(R.drawable.spinner_focused)
                    view.playSoundEffect(android.view.SoundEffectConstants.NAVIGATION_RIGHT)
                } else {
                    view.setBackgroundResource(R.drawable.spinner_selector_tv)
                }
            }
        }
    }

    private fun initViews() {
        qualitySpinner = findViewById(R.id.quality_spinner)
        progressBar = findViewById(R.id.download_progress_bar)
        progressText = findViewById(R.id.download_progress_text)
        statusText = findViewById(R.id.download_status_text)
        downloadButton = findViewById(R.id.btn_start_download)
        cancelButton = findViewById(R.id.btn_cancel_download)
        fileSizeText = findViewById(R.id.file_size_text)
        downloadedMoviesButton = findViewById(R.id.btn_downloaded_movies)

        findViewById<TextView>(R.id.video_title).text = videoTitle

        // Инициализация ProgressBar
        progressBar.max = 100
        progressBar.progress = 0
        progressBar.isIndeterminate = false

        // На телефонах кнопки не получают фокус
        if (!isTV) {
            downloadButton.isFocusable = false
            downloadButton.isFocusableInTouchMode = false
            cancelButton.isFocusable = false
            cancelButton.isFocusableInTouchMode = false
            downloadedMoviesButton.isFocusable = false
            downloadedMoviesButton.isFocusableInTouchMode = false
        } else {
            // Для ТВ: спиннер может получать фокус
            qualitySpinner.isFocusable = true
            qualitySpinner.isFocusableInTouchMode = true
            qualitySpinner.setBackgroundResource(R.drawable.spinner_selector_tv)
        }
    }

    private fun setupSpinner() {
        // TV and phone get different item layouts. Only the TV adapter marks selectedPosition and
        // makes the selected row taller.
        val adapter = if (isTV) {
            object : ArrayAdapter<String>(
                this,
                R.layout.spinner_item_tv,
                qualities
            ) {

                override fun getDropDownView(
                    position: Int,
                    convertView: View?,
                    parent: ViewGroup
                ): View {
                    val view = super.getDropDownView(position, convertView, parent) as TextView
                    // Текущая позиция подсвечена при открытии списка
                    view.isSelected = position == selectedPosition
                    view.setTextColor(Color.WHITE)
                    return view
                }

                override fun getView(
                    position: Int,
                    convertView: View?,
                    parent: ViewGroup
                ): View {
                    val view = super.getView(position, convertView, parent) as TextView
                    // Выбранный пункт отмечен и выше остальных
                    view.isSelected = (position == selectedPosition)
                    view.setTextColor(Color.WHITE)
                    // minHeight is set in pixels, not dp: 80 for the chosen row and 60 for the
                    // others.
                    view.minHeight = if (position == selectedPosition) 80 else 60
                    return view
                }
            }.apply {
                setDropDownViewResource(R.layout.spinner_dropdown_item_tv)
            }
        } else {
            // Адаптер для телефонов (простой TextView)
            object : ArrayAdapter<String>(
                this,
                android.R.layout.simple_spinner_item,
                qualities
            ) {
                override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                    val view = super.getView(position, convertView, parent) as TextView
                    view.setTextColor(Color.WHITE)
                    view.textSize = 16f
                    return view
                }

                override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
                    val view = super.getDropDownView(position, convertView, parent) as TextView
                    view.setTextColor(Color.WHITE)
                    view.setBackgroundColor(Color.parseColor("#333333"))
                    view.textSize = 14f
                    return view
                }
            }.apply {
                setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            }
        }

        qualitySpinner.adapter = adapter

        qualitySpinner.onItemSelectedListener  = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, v: View?, position: Int, id: Long) {
                // The position indexes qualityValues directly, which relies on the two lists
                // staying parallel.
                selectedQuality = qualityValues[position]
                selectedPosition = position
            }
            override fun onNothingSelected(parent: AdapterView<*>) {}
        }
    }

    private fun setupButtons() {
        downloadButton.setOnClickListener {
            // Taps are ignored while a download runs. Otherwise checkIfFileExists refreshes the
            // size label and, if a matching file is found, asks for confirmation before
            // downloading again.
            if (!isDownloading) {
                if (checkIfFileExists()) {
                    AlertDialog.Builder(this)
                        .setTitle("Файл уже существует")
                        .setMessage("Видео уже скачано. Хотите скачать заново?")
                        .setPositiveButton("Да, скачать") { _, _ ->
                            startDownload()
                        }
                        .setNegativeButton("Нет", null)
                        .show()
                } else {
                    startDownload()
                }
            }
        }

        cancelButton.setOnClickListener {
            // The same button cancels, after confirmation, while a download runs, and closes the
            // screen otherwise.
            if (isDownloading) {
                AlertDialog.Builder(this)
                    .setTitle("Отмена загрузки")
                    .setMessage("Вы уверены, что хотите прервать скачивание видео?")
                    .setPositiveButton("Да, отменить") { _, _ ->
                        cancelDownload()
                    }
                    .setNegativeButton("Нет", null)
                    .show()
            } else {
                finish()
            }
        }

        downloadedMoviesButton.setOnClickListener {
            startActivity(Intent(this, DownloadedMoviesActivity::class.java))
        }
    }

    private fun checkPermissions() {
        // The notification permission is requested only on API 33 and above. A denial only shows a
        // toast and does not block downloading.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                requestPermissionLauncher.launch(
                    arrayOf(Manifest.permission.POST_NOTIFICATIONS)
                )
            }
        }
    }

    /**
     * Registered in a property initializer, so it exists before the activity is started, which
     * registerForActivityResult requires. checkPermissions launches it from onCreate.
     */
    private val requestPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissions ->
            if (permissions.values.isNotEmpty()) {
                val granted = permissions.values.all { it }
                if (!granted) {
                    Toast.makeText(
                        this,
                        "Для скачивания нужно разрешение на уведомления",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }

    private fun checkIfFileExists(): Boolean {
        try {
            // Keeps Latin and Cyrillic а-я letters, digits, whitespace and hyphens, then collapses
            // spaces and trims to 100 characters. For example, "Кино: Часть 2!" becomes "Кино
            // Часть 2". The letter ё lies outside the а-я range and is removed.
            val safeTitle = videoTitle
                .replace(Regex("[^a-zA-Z0-9а-яА-Я\\s-]"), "")
                .replace(Regex("\\s+"), " ")
                .trim()
                .take(100)

            val dir = File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "lenta"
            )

            if (dir.exists()) {
                // listFiles returns null when the path cannot be listed, and then no file is
                // checked.
                dir.listFiles()?.forEach { file ->
                    val fileName = file.name
                    // This is a substring match, so any mp4 whose name contains the cleaned title
                    // counts; an empty cleaned title matches none.
                    if (safeTitle.isNotEmpty() && fileName.contains(safeTitle) && file.extension == "mp4") {
                        // Integer division rounds down, so a 5,500,000-byte file shows 5 MB and
                        // anything under 1 MB shows 0.
                        val fileSizeMB = file.length() / (1024 * 1024)
                        fileSizeText.text = "✓ Файл уже скачан ($fileSizeMB МБ)"
                        fileSizeText.visibility = View.VISIBLE
                        return true
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("DownloadActivity", "Error checking file existence", e)
        }

        // Reached when there is no match, when the folder is missing or when an exception occurs;
        // in each case the label is hidden.
        fileSizeText.visibility = View.GONE
        return false
    }

    private fun startDownload() {
        if (videoUrl.isEmpty()) {
            Toast.makeText(this, "Ошибка: ссылка на видео отсутствует", Toast.LENGTH_SHORT).show()
            return
        }

        // ✅ ПРОВЕРКА АВТОРИЗАЦИИ
        val prefs = getSharedPreferences("LentaPrefs", MODE_PRIVATE)
        // Login is checked again at tap time, so a session cleared after the screen opened still
        // leads back to LoginActivity.
        val userId = prefs.getInt("user_id", -1)
        if (userId == -1) {
            Toast.makeText(this, "Скачивание доступно только авторизованным", Toast.LENGTH_LONG).show()
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return
        }

        // The flag is set before the service replies, so a second tap on the download button is
        // ignored at once.
        isDownloading = true

        progressBar.progress = 0
        // The bar stays indeterminate until the first 0..100 broadcast turns it back to
        // determinate.
        progressBar.isIndeterminate = true
        progressText.text = "0%"
        statusText.text = "Запуск фоновой загрузки..."
        downloadButton.isEnabled = false
        downloadButton.text = "Загрузка..."
        cancelButton.text = "Отмена"
        cancelButton.isEnabled = true
        fileSizeText.visibility = View.GONE

        // These extra keys, including the upper-case "THUMB_URL", form the contract with
        // DownloadService.
        val intent = Intent(this, DownloadService::class.java).apply {
            action = "START_DOWNLOAD"
            putExtra("video_url", videoUrl)
            putExtra("video_title", videoTitle)
            putExtra("video_id", videoId)
            putExtra("quality", selectedQuality)
            putExtra("THUMB_URL", videoThumb)
        }

        // From API 26, startForegroundService is used, and the platform then expects the service
        // to call startForeground shortly after.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent)
        } else {
            startService(intent)
        }

        Toast.makeText(this, "Загрузка началась в фоне", Toast.LENGTH_SHORT).show()
    }

    private fun cancelDownload() {
        // This request carries no video id.
        val intent = Intent(this, DownloadService::class.java).apply {
            action = "CANCEL_DOWNLOAD"
        }
        startService(intent)

        // The UI resets at once without waiting for the service. "Загрузка отменена" appears only
        // if a -1 or -3 broadcast follows.
        isDownloading = false
        downloadButton.isEnabled = true
        downloadButton.text = "СКАЧАТЬ"
        cancelButton.text = "ЗАКРЫТЬ"
        statusText.text = "Загрузка отменяется..."
        progressBar.isIndeterminate = false
        progressBar.progress = 0
        progressText.text = "0%"

        Toast.makeText(this, "Отмена загрузки...", Toast.LENGTH_SHORT).show()
    }

    private fun onDownloadComplete() {
        isDownloading = false
        downloadButton.isEnabled = true
        downloadButton.text = "Скачать снова"
        cancelButton.text = "Закрыть"
        statusText.text = "Загрузка завершена!"
        progressBar.progress = 100
        progressText.text = "100%"
        progressBar.isIndeterminate = false

        // Refreshes the size label so it shows the newly written file.
        checkIfFileExists()

        Toast.makeText(this, "Видео успешно скачано!", Toast.LENGTH_LONG).show()
    }

    private fun onDownloadCancelled() {
        isDownloading = false
        downloadButton.isEnabled = true
        downloadButton.text = "СКАЧАТЬ"
        cancelButton.text = "Закрыть"
        statusText.text = "Загрузка отменена"
        progressBar.progress = 0
        progressText.text = "0%"
        progressBar.isIndeterminate = false
    }

    private fun onDownloadError(error: String) {
        isDownloading = false
        downloadButton.isEnabled = true
        downloadButton.text = "Повторить загрузку"
        cancelButton.text = "Закрыть"
        statusText.text = "Ошибка: $error"
        progressBar.isIndeterminate = false
        progressBar.progress = 0
        progressText.text = "0%"

        Toast.makeText(this, "Ошибка загрузки: $error", Toast.LENGTH_LONG).show()
    }

    override fun onDestroy() {
        super.onDestroy()
        // This is the only unregister call, matching the registration kept alive through pause and
        // stop.
        unregisterProgressReceiver()
    }
}
