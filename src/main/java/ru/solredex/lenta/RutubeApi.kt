/*
 * Talks to the Rutube API to turn a video page URL into playable stream links. A caller checks the
 * URL with isRutubeUrl, pulls the 32-hex-digit ID with extractVideoId and fetches the play-options
 * JSON with getPlayOptions. It then either takes a single link via extractVideoUrl or builds a
 * label-to-URL map with getQualities and picks a label with getBestQuality. The object holds no
 * mutable state, and the network and parsing methods log failures and return null or a possibly
 * partial map instead of throwing.
 */
package ru.solredex.lenta

import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.regex.Pattern
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

object RutubeApi {

    private const val TAG = "RutubeApi"
    private const val API_URL = "https://rutube.ru/api"

    /**
     * Only substring presence is tested; the ID format is checked later by extractVideoId.
     */
    fun isRutubeUrl(url: String): Boolean {
        return url.contains("rutube.ru") && url.contains("/video/")
    }

    fun extractVideoId(url: String): String? {
        val patterns = listOf(
            Pattern.compile("rutube\\.ru/video/([a-fA-F0-9]{32})"),
            Pattern.compile("rutube\\.ru/video/([a-fA-F0-9]{32})/")
        )
        // find searches anywhere in the string, so query strings or trailing text do not matter; a
        // path with only 31 hex digits after /video/ matches nothing and yields null.
        for (pattern in patterns) {
            val matcher = pattern.matcher(url)
            if (matcher.find()) {
                return matcher.group(1)
            }
        }
        return null
    }

    /**
     * The connection I/O blocks on whatever dispatcher the caller uses, because this function does
     * not switch threads itself.
     */
    suspend fun getPlayOptions(videoId: String): JSONObject? {
        return try {
            // Every non-hex character is stripped before the length check, so an ID with dashes or
            // a trailing slash still passes if 32 hex digits remain.
            val cleanId = videoId.replace(Regex("[^a-fA-F0-9]"), "")
            if (cleanId.length != 32) {
                Log.e(TAG, "⚠️ Неверный формат ID: $cleanId")
                return null
            }
            var url = "$API_URL/play/options/$cleanId/"
            url += "?format=json&no_404=true&referer=https://rutube.ru"

            Log.d(TAG, "📡 Запрос к: $url")

            val connection = URL(url).openConnection() as HttpsURLConnection
            connection.setRequestProperty(
                "User-Agent",
                "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36"
            )
            connection.setRequestProperty(
                "Accept",
                "application/json, text/plain, */*"
            )
            connection.setRequestProperty("Accept-Language", "ru-RU,ru;q=0.9,en-US;q=0.8,en;q=0.7")
            connection.setRequestProperty("Origin", "https://rutube.ru")
            connection.setRequestProperty("Referer", "https://rutube.ru/")
            // Each limit is 10 seconds; a timeout throws and ends in the catch block, which
            // returns null.
            connection.connectTimeout = 10000
            connection.readTimeout = 10000
            connection.requestMethod = "GET"

            val responseCode = connection.responseCode
            Log.d(TAG, "📊 Response code: $responseCode")
            // Any status other than 200, including redirects, counts as failure.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, "❌ HTTP Error: $responseCode")
                connection.disconnect()
                return null
            }

            // The whole body is read into memory before parsing, and use closes the reader.
            val jsonString = BufferedReader(InputStreamReader(connection.inputStream, Charsets.UTF_8)).use { it.readText() }
            connection.disconnect()
            Log.d(TAG, "✅ Успешно получены данные")
            // Malformed JSON throws here and is turned into null by the catch below.
            JSONObject(jsonString)
        } catch (e: Exception) {
            Log.e(TAG, "❌ Ошибка: ${e.message}")
            null
        }
    }

    /**
     * Prefers the m3u8 playlist over the default link; a missing video_balancer object, or both
     * strings empty, yields null.
     */
    fun extractVideoUrl(playOptions: JSONObject): String? {
        return try {
            val videoBalancer = playOptions.optJSONObject("video_balancer") ?: return null
            // optString gives an empty string for a missing key, so emptiness serves as the
            // absence test.
            val m3u8 = videoBalancer.optString("m3u8") ?: ""
            if (m3u8.isNotEmpty()) {
                Log.d(TAG, "✅ Найдена m3u8 ссылка")
                return m3u8
            }
            val default = videoBalancer.optString("default") ?: ""
            if (default.isNotEmpty()) {
                Log.d(TAG, "✅ Найдена default ссылка")
                return default
            }
            null
        } catch (e: Exception) {
            Log.e(TAG, "❌ Ошибка: ${e.message}")
            null
        }
    }

    /**
     * Labels come from the guids query parameter of the m3u8 URL: each comma-separated guid
     * containing _WxH_ gets its own URL, formed by putting that single guid in place of the whole
     * list.
     */
    fun getQualities(playOptions: JSONObject): Map<String, String> {
        val qualities = mutableMapOf<String, String>()
        try {
            Log.d(TAG, "🔍 Получение доступных качеств")

            val videoBalancer = playOptions.optJSONObject("video_balancer")
            if (videoBalancer != null) {
                val m3u8Url = videoBalancer.optString("m3u8") ?: ""
                if (m3u8Url.isNotEmpty()) {
                    Log.d(TAG, "📊 Парсим качества из m3u8")

                    val guidsPattern = Pattern.compile("guids=([^&]+)")
                    val matcher = guidsPattern.matcher(m3u8Url)
                    if (matcher.find()) {
                        val guids = matcher.group(1) ?: ""
                        Log.d(TAG, "🔍 Найдены guids: ${guids.take(100)}...")

                        for (guid in guids.split(",")) {
                            // Example: a guid containing _1280x720_ has height 720, which falls in
                            // 720 until 1080 and becomes 720p; a height of 2560 matches no range
                            // and becomes 2560p.
                            val qualityPattern = Pattern.compile("_(\\d+)x(\\d+)_")
                            val qMatcher = qualityPattern.matcher(guid)
                            if (qMatcher.find()) {
                                val width = qMatcher.group(1)?.toIntOrNull() ?: continue
                                val height = qMatcher.group(2)?.toIntOrNull() ?: continue
                                val qualityName = when (height) {
                                    in 1080..2160 -> "1080p"
                                    in 720 until 1080 -> "720p"
                                    in 480 until 720 -> "480p"
                                    in 360 until 480 -> "360p"
                                    in 240 until 360 -> "240p"
                                    in 0 until 240 -> "144p"
                                    else -> "${height}p"
                                }
                                val cleanUrl = m3u8Url.replace(guids, guid)
                                // The first guid seen for a label wins, so heights 1080 and 1440,
                                // which both give 1080p, keep only the earlier URL.
                                if (qualityName !in qualities) {
                                    qualities[qualityName] = cleanUrl
                                    Log.d(TAG, "  🎬 $qualityName (${width}x$height)")
                                }
                            }
                        }
                    }
                    // The fallback stores the whole m3u8 under Авто and adds default only when it
                    // is non-empty and different. With an empty m3u8 this block is skipped, so the
                    // map stays empty even if default is set.
                    if (qualities.isEmpty()) {
                        qualities["Авто"] = m3u8Url
                        Log.d(TAG, "  ✅ Авто (m3u8)")
                        val defaultUrl = videoBalancer.optString("default") ?: ""
                        if (defaultUrl.isNotEmpty() && defaultUrl != m3u8Url) {
                            qualities["Default"] = defaultUrl
                            Log.d(TAG, "  ✅ Default")
                        }
                    }
                }
            }

            if (qualities.isEmpty()) {
                Log.w(TAG, "⚠️ Не найдено ни одного качества")
            } else {
                Log.d(TAG, "📊 Всего найдено качеств: ${qualities.size}")
                Log.d(TAG, "📊 Качества: ${qualities.keys}")
            }
            return qualities
        } catch (e: Exception) {
            Log.e(TAG, "❌ Ошибка получения качеств: ${e.message}")
            return qualities
        }
    }

    /**
     * Returns a map key, not a URL. The first label found in the fixed priority order wins;
     * otherwise the first key in iteration order, or null for an empty map. For example, {2560p,
     * 720p} gives 720p, and {Default} alone gives Default.
     */
    fun getBestQuality(qualities: Map<String, String>): String? {
        val priority = listOf("1080p", "720p", "480p", "360p", "240p", "144p", "Авто")
        for (quality in priority) {
            if (qualities.containsKey(quality)) {
                Log.d(TAG, "🏆 Лучшее качество: $quality")
                return quality
            }
        }
        val fallback = qualities.keys.firstOrNull()
        Log.d(TAG, "🏆 Лучшее качество (альтернативное): $fallback")
        return fallback
    }


}
