// A video site other than Rutube, for the extractor's og:video path: an HttpHandler for host media.videohub.example
// (StubServers.handle("media.videohub.example", VideoPageStub())), whose pages content.json names:
//   GET /watch/<id>          a small HTML page whose og:video is https://media.videohub.example/media/<id>.mp4
//   GET /media/<id>.mp4      the progressive file stubs/data/media/video.mp4 (see RutubeStub.kt for how it was made)
//   GET /avatars/<name>.png  stubs/data/media/avatar.png (GoogleAccount.TEST's picture)
//   anything else: 404. Any id ([A-Za-z0-9_-]+) has a page.
package ru.solredex.stubs.rutube

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.io.File
import ru.solredex.stubs.respond

class VideoPageStub(private val data: File = File("stubs/data")) : HttpHandler {

    override fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val page = WATCH.matchEntire(path)
        when {
            page != null -> {
                val id = page.groupValues[1]
                val html = """
                    <!DOCTYPE html>
                    <html><head><meta charset="utf-8"><title>Video $id</title>
                    <meta property="og:type" content="video.other">
                    <meta property="og:title" content="Video $id">
                    <meta property="og:video" content="https://media.videohub.example/media/$id.mp4">
                    <meta property="og:video:type" content="video/mp4">
                    </head><body><video src="/media/$id.mp4" controls></video></body></html>
                """.trimIndent()
                respond(exchange, 200, "text/html; charset=utf-8", html.toByteArray())
            }
            MEDIA.matches(path) -> respondFile(exchange, File(data, "media/video.mp4"))
            AVATAR.matches(path) -> respondFile(exchange, File(data, "media/avatar.png"))
            else -> respond(exchange, 404, "text/plain", "Not Found".toByteArray())
        }
    }

    companion object {
        private val WATCH = Regex("""/watch/([\w-]+)/?""")
        private val MEDIA = Regex("""/media/[\w-]+\.mp4""")
        private val AVATAR = Regex("""/avatars/[\w-]+\.png""")
    }
}
