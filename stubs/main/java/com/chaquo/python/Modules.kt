// The app's two Python modules for the Chaquopy stand-in (see Python.kt), in Kotlin over HttpURLConnection, which
// follows the JVM's proxy and trust settings.
//  extractor.get_direct_url(url): the page's playable URL: a Rutube page (rutube.ru/video/<32 hex>) through
//    Rutube's play options (m3u8, else default), as RutubeApi reads them; another URL itself when it answers with
//    video/* or an m3u8 playlist, else its og:video; None when it has none. Network and HTTP errors raise.
//  extractor.get_video_with_quality(url, "720p"): the HLS variant of that height (RESOLUTION=WxH) in the page's
//    master playlist; "ERROR_PY: <message>" on any failure (PlayerActivity then falls back to Авто).
//  downloader.download_to_file(url, path, callback, format): picks a format by a yt-dlp style spec
//    ("best[height<=720][ext=mp4]/best[height<=720]/best"; a format of unknown height fails a height filter),
//    writes it to path (HLS: the variant's segments one after another; progressive: the stream) and reports
//    callback.onProgressMessage(message, percent): 0..100, -3 cancelled, -4 error.
//  downloader.cancel_download(): the running download stops and raises "DownloadCancelled: Download cancelled".
package com.chaquo.python

import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

internal class Format(val url: String, val height: Int?, val ext: String, val hls: Boolean)

private const val USER_AGENT =
    "Mozilla/5.0 (Linux; Android 15) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36"
private val RUTUBE_PAGE = Regex("""rutube\.ru/video/([0-9a-fA-F]{32})""")
private val META_TAG = Regex("""<meta\s[^>]*>""", RegexOption.IGNORE_CASE)
private val ATTRIBUTE = Regex("""([\w:-]+)\s*=\s*(?:"([^"]*)"|'([^']*)')""")
private val OG_VIDEO = setOf("og:video", "og:video:url", "og:video:secure_url")
private val FILTER = Regex("""\[(\w+)(<=|>=|!=|<|>|=)(\w+)]""")

internal fun extractorModule() = PyModule("extractor", mapOf(
    "get_direct_url" to PyFunction { args -> resolve(args[0] as String)?.first },
    "get_video_with_quality" to PyFunction { args ->
        try {
            val height = (args[1] as String).removeSuffix("p").toInt()
            val variants = formats(args[0] as String).filter { it.hls && it.height != null }
            variants.firstOrNull { it.height == height }?.url
                ?: "ERROR_PY: no ${args[1]} variant (there are ${variants.joinToString { "${it.height}p" }})"
        } catch (e: Exception) {
            "ERROR_PY: ${e.javaClass.simpleName}: ${e.message}"
        }
    },
))

internal fun downloaderModule(): PyModule {
    val download = Download()
    return PyModule("downloader", mapOf(
        "download_to_file" to PyFunction { args ->
            download.run(args[0] as String, args[1] as String, args[2], args[3] as String)
            null
        },
        "cancel_download" to PyFunction { download.cancel(); null },
    ))
}

private fun open(url: String, referer: String): HttpURLConnection {
    val connection = URL(url).openConnection() as HttpURLConnection
    connection.connectTimeout = 15000
    connection.readTimeout = 15000
    connection.setRequestProperty("User-Agent", USER_AGENT)
    connection.setRequestProperty("Referer", referer)
    val code = connection.responseCode
    if (code !in 200..299) {
        connection.disconnect()
        throw IOException("HTTP Error $code: ${connection.responseMessage} ($url)")
    }
    return connection
}

private fun HttpURLConnection.text(): String =
    try { inputStream.use { String(it.readBytes(), Charsets.UTF_8) } } finally { disconnect() }

/** A Rutube page's links from its play options, m3u8 first, each with whether it is HLS; null for other pages. */
private fun rutubeLinks(page: String): List<Pair<String, Boolean>>? {
    val id = RUTUBE_PAGE.find(page)?.groupValues?.get(1) ?: return null
    val url = "https://rutube.ru/api/play/options/$id/?format=json&no_404=true&referer=https://rutube.ru"
    val balancer = JSONObject(open(url, "https://rutube.ru/").text()).optJSONObject("video_balancer")
        ?: return emptyList()
    return listOf(balancer.optString("m3u8") to true, balancer.optString("default") to false)
        .filter { it.first.isNotEmpty() }
}

/** The page's playable URL and whether it is HLS; null when it has none. */
private fun resolve(page: String): Pair<String, Boolean>? {
    rutubeLinks(page)?.let { return it.firstOrNull() }
    val connection = open(page, page)
    val type = connection.contentType.orEmpty().lowercase()
    if (type.startsWith("video/") || "mpegurl" in type) {
        connection.disconnect()
        return page to ("mpegurl" in type)
    }
    val video = META_TAG.findAll(connection.text())
        .map { tag -> ATTRIBUTE.findAll(tag.value).associate { it.groupValues[1].lowercase() to it.groupValues[2] + it.groupValues[3] } }
        .firstOrNull { it["property"] in OG_VIDEO && !it["content"].isNullOrEmpty() }
        ?.get("content")?.replace("&amp;", "&") ?: return null
    val url = URL(URL(page), video).toString()
    return url to (".m3u8" in url)
}

/** The page's formats: each variant of its HLS master (height from RESOLUTION) and its progressive file. */
private fun formats(page: String): List<Format> =
    (rutubeLinks(page) ?: listOfNotNull(resolve(page))).flatMap { (url, hls) ->
        if (hls) variants(url, page)
        else listOf(Format(url, null, URL(url).path.substringAfterLast('/').substringAfterLast('.', ""), false))
    }

private fun variants(playlist: String, page: String): List<Format> {
    val lines = open(playlist, page).text().lines().map { it.trim() }
    val found = lines.mapIndexedNotNull { i, line ->
        if (!line.startsWith("#EXT-X-STREAM-INF:")) return@mapIndexedNotNull null
        val uri = lines.drop(i + 1).firstOrNull { it.isNotEmpty() && !it.startsWith("#") } ?: return@mapIndexedNotNull null
        val height = Regex("""RESOLUTION=\d+x(\d+)""").find(line)?.groupValues?.get(1)?.toInt()
        Format(URL(URL(playlist), uri).toString(), height, "ts", true)
    }
    return found.ifEmpty { listOf(Format(playlist, null, "ts", true)) } // a media playlist itself
}

/** yt-dlp's choice: the first "/"-separated alternative that some format passes; among those, the highest. */
private fun select(formats: List<Format>, spec: String): Format? = spec.split('/').firstNotNullOfOrNull { choice ->
    formats.filter { format ->
        FILTER.findAll(choice).all { filter ->
            val (key, op, value) = filter.destructured
            when (key) {
                "height" -> {
                    val h = format.height ?: return@all false
                    val v = value.toInt()
                    when (op) { "<=" -> h <= v; ">=" -> h >= v; "<" -> h < v; ">" -> h > v; "=" -> h == v; else -> h != v }
                }
                "ext" -> (format.ext == value) == (op == "=")
                else -> false
            }
        }
    }.maxByOrNull { it.height ?: 0 }
}

private class Download {
    @Volatile private var cancelled = false
    @Volatile private var connection: HttpURLConnection? = null

    fun cancel() {
        cancelled = true
        connection?.disconnect()
    }

    fun run(page: String, path: String, callback: Any?, spec: String) {
        cancelled = false
        // callback.onProgressMessage(message, percent), as Python calls a Java object's method
        val method = callback?.javaClass?.getMethod("onProgressMessage", String::class.java, Int::class.javaPrimitiveType)
        method?.isAccessible = true
        var last = Int.MIN_VALUE
        val report = { message: String, percent: Int ->
            if (percent != last) {
                last = percent
                method?.invoke(callback, message, percent)
            }
        }
        val downloading = { done: Long, total: Long ->
            if (total > 0) (minOf(99L, done * 100 / total).toInt()).let { report("Загрузка видео: $it%", it) }
        }
        val part = File("$path.part")
        try {
            report("Получение информации о видео...", 0)
            val format = select(formats(page), spec) ?: throw PyException("DownloadError: Requested format is not available ($spec)")
            part.outputStream().use { out ->
                if (format.hls) {
                    val segments = open(format.url, page).text().lines().map { it.trim() }
                        .filter { it.isNotEmpty() && !it.startsWith("#") }.map { URL(URL(format.url), it).toString() }
                    segments.forEachIndexed { i, segment ->
                        copy(segment, page, out) { _, _ -> }
                        downloading(i + 1L, segments.size.toLong())
                    }
                } else {
                    copy(format.url, page, out, downloading)
                }
            }
            if (cancelled) throw IOException("Download cancelled")
            if (!part.renameTo(File(path))) throw IOException("Cannot rename ${part.path} to $path")
            report("Загрузка завершена", 100)
        } catch (e: Exception) {
            part.delete()
            if (cancelled) {
                report("Загрузка отменена", -3)
                throw PyException("DownloadCancelled: Download cancelled", e)
            }
            report("Ошибка: ${e.message}", -4)
            throw e as? PyException ?: PyException("DownloadError: ${e.message}", e)
        }
    }

    private fun copy(url: String, page: String, out: OutputStream, progress: (Long, Long) -> Unit) {
        val c = open(url, page).also { connection = it }
        try {
            val total = c.contentLengthLong
            var done = 0L
            val buffer = ByteArray(64 * 1024)
            c.inputStream.use { input ->
                while (true) {
                    if (cancelled) throw IOException("Download cancelled")
                    val n = input.read(buffer)
                    if (n < 0) break
                    out.write(buffer, 0, n)
                    done += n
                    progress(done, total)
                }
            }
        } finally {
            c.disconnect()
            connection = null
        }
    }
}
