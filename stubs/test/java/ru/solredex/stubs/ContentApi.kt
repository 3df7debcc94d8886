// Stub: stands in for the content API https://api.videohub.example/blogs/blogsapi.php (actions new, popular,
// search, authors, author) and for the thumbnail / avatar images its items name (https://img.videohub.example/...,
// small solid-colour PNGs made on request, also the app's fallback avatar https://cdn.example/blogs/no_avatar.png).
// The videos and authors come from stubs/data/content.json.
package ru.solredex.stubs

import com.sun.net.httpserver.HttpExchange
import org.json.JSONArray
import org.json.JSONObject
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO

object ContentApi {
    const val HOST = "api.videohub.example"
    const val IMAGE_HOST = "img.videohub.example"
    const val NO_AVATAR = "https://cdn.example/blogs/no_avatar.png"

    val data: JSONObject by lazy { JSONObject(File("stubs/data/content.json").readText()) }
    val authors: List<JSONObject> by lazy { data.getJSONArray("authors").objects() }
    val videos: List<JSONObject> by lazy { data.getJSONArray("videos").objects() }

    /** When set, a page holds this many items, whatever limit the request asks for (mount() clears it). */
    @Volatile var pageSize: Int? = null

    fun mount() {
        pageSize = null
        StubServers.handle(HOST) { ex -> api(ex) }
        StubServers.handle(IMAGE_HOST) { ex -> image(ex) }
        StubServers.handle("cdn.example") { ex -> image(ex) }
    }

    fun api(ex: HttpExchange) {
        if (ex.requestURI.path != "/blogs/blogsapi.php") return fail(ex, 404, "Not found")
        val q = queryParams("?" + (ex.requestURI.rawQuery ?: ""))
        val page = q["page"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        val limit = pageSize ?: q["limit"]?.toIntOrNull()?.coerceIn(1, 100) ?: 20
        when (q["action"]) {
            "new" -> videoPage(ex, newest(videos), page, limit)
            "popular" -> videoPage(ex, videos.sortedByDescending { it.getLong("hits") }, page, limit)
            "search" -> {
                val text = q["q"].orEmpty().trim().lowercase()
                if (text.isEmpty()) return fail(ex, 400, "Пустой поисковый запрос")
                val found = videos.filter { v ->
                    listOf(v.getString("title"), authorName(v), v.getString("desc")).any { it.lowercase().contains(text) }
                }
                videoPage(ex, newest(found), page, limit)
            }
            "authors" -> {
                val list = authors.map { a ->
                    val own = videos.filter { it.getInt("author_id") == a.getInt("id") }
                    JSONObject().put("author_id", a.getInt("id")).put("author_name", a.getString("name"))
                        .put("author_avatar_url", a.getString("avatar_url")).put("video_count", own.size)
                        .put("total_views", own.sumOf { it.getLong("hits") })
                }
                respondJson(ex, 200, ok(list, "authors", page, limit))
            }
            "author" -> {
                val id = q["id"]?.toIntOrNull()
                if (authors.none { it.getInt("id") == id }) return fail(ex, 404, "Автор не найден")
                videoPage(ex, newest(videos.filter { it.getInt("author_id") == id }), page, limit)
            }
            else -> fail(ex, 400, "Неизвестное действие")
        }
    }

    private fun newest(list: List<JSONObject>) = list.sortedByDescending { it.getString("publication_ts").take(19) }

    private fun authorName(v: JSONObject) = authors.first { it.getInt("id") == v.getInt("author_id") }.getString("name")

    private fun videoPage(ex: HttpExchange, list: List<JSONObject>, page: Int, limit: Int) =
        respondJson(ex, 200, ok(list.map { JSONObject(it.toString()).put("author_name", authorName(it)) }, "videos", page, limit))

    private fun ok(list: List<JSONObject>, key: String, page: Int, limit: Int): JSONObject {
        val items = list.drop((page - 1) * limit).take(limit)
        val pagination = JSONObject().put("page", page).put("limit", limit).put("total", list.size)
            .put("pages", (list.size + limit - 1) / limit)
        return JSONObject().put("success", true)
            .put("data", JSONObject().put(key, JSONArray(items)).put("pagination", pagination))
    }

    private fun fail(ex: HttpExchange, status: Int, message: String) =
        respondJson(ex, status, JSONObject().put("success", false).put("message", message))

    /** The images content.json names (and the fallback avatar): one solid colour each, different for every image. */
    private fun image(ex: HttpExchange) {
        val url = "https://" + ex.requestHeaders.getFirst("Host").substringBefore(':') + ex.requestURI.path
        val names = videos.map { it.getString("thumbnail_url") } + authors.map { it.getString("avatar_url") } + NO_AVATAR
        val index = names.indexOf(url)
        if (index < 0) return respond(ex, 404, "text/plain", "no image".toByteArray())
        val square = url.contains("avatar")
        val image = BufferedImage(if (square) 96 else 320, if (square) 96 else 180, BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        g.color = Color.getHSBColor(index * 0.618034f % 1f, 0.6f, 0.85f)
        g.fillRect(0, 0, image.width, image.height)
        g.dispose()
        val png = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
        respond(ex, 200, "image/png", png)
    }

    private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }
}
