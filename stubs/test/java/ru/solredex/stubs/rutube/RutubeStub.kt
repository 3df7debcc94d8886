// The Rutube stub: an HttpHandler for host rutube.ru (mounted with StubServers.handle("rutube.ru", RutubeStub())),
// answering what RutubeApi.kt and the Chaquopy stand-in's extractor/downloader read:
//   GET /api/play/options/<id>/  (id: 32 hex)  200 {"id": id, "video_balancer": {"m3u8": ".../media/<id>/hls/master.m3u8",
//       "default": ".../media/<id>/video.mp4"}} for a known id, 404 for any other (e.g. 00000000000000000000000000000000).
//       Known ids: every 32-hex token in stubs/data/content.json (read at each request), plus TEST_ID.
//   GET /media/<known id>/<file>  the file stubs/data/media/<file>: video.mp4 (progressive), long.mp4 (progressive, 20 s,
//       for resume positions), hls/master.m3u8 (variants 1080/720/480/360 with RESOLUTION), hls/<height>/index.m3u8,
//       hls/<height>/seg<n>.ts.
//   anything else: 404. StubServers keeps every request with its headers (StubServers.requests("rutube.ru")).
// Nothing calls RutubeApi.getQualities or searchRutubeVideos, so guids= links and /api/search are not served.
//
// The media were made once with Debian's ffmpeg 5.1, in stubs/data/media:
//   ffmpeg -f lavfi -i color=c=0x3060c0:size=320x180:rate=5:duration=2 -f lavfi -i sine=frequency=440:sample_rate=8000:duration=2 \
//     -c:v libx264 -profile:v baseline -pix_fmt yuv420p -crf 51 -g 5 -x264-params no-info=1 -c:a aac -b:a 8k -ac 1 \
//     -movflags +faststart -fflags +bitexact video.mp4
//   long.mp4: the same with rate=1 and duration=20 in both inputs.
//   cd hls && ffmpeg -f lavfi -i color=c=0x3060c0:size=1920x1080:rate=5:duration=2 -f lavfi -i sine=frequency=440:sample_rate=8000:duration=2 \
//     -filter_complex "[0:v]split=4[a][b][c][d];[b]scale=1280:720[b2];[c]scale=852:480[c2];[d]scale=640:360[d2]" \
//     -map "[a]" -map "[b2]" -map "[c2]" -map "[d2]" -map 1:a -map 1:a -map 1:a -map 1:a \
//     -c:v libx264 -profile:v baseline -pix_fmt yuv420p -crf 51 -g 5 -x264-params no-info=1 -c:a aac -b:a 8k -ac 1 -fflags +bitexact \
//     -f hls -hls_time 1 -hls_playlist_type vod -var_stream_map "v:0,a:0,name:1080 v:1,a:1,name:720 v:2,a:2,name:480 v:3,a:3,name:360" \
//     -master_pl_name master.m3u8 -hls_segment_filename "%v/seg%d.ts" "%v/index.m3u8"
//   ffmpeg -f lavfi -i color=c=0xd08030:size=96x96:duration=1 -frames:v 1 avatar.png   (for VideoPageStub)
package ru.solredex.stubs.rutube

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.io.File
import org.json.JSONObject
import ru.solredex.stubs.respond
import ru.solredex.stubs.respondJson

class RutubeStub(private val data: File = File("stubs/data")) : HttpHandler {

    private fun knownIds(): Set<String> {
        val content = File(data, "content.json")
        val listed = if (content.exists()) HEX_ID.findAll(content.readText()).map { it.value.lowercase() }.toSet() else emptySet()
        return listed + TEST_ID
    }

    override fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val options = OPTIONS.matchEntire(path)
        val media = MEDIA.matchEntire(path)
        when {
            options != null && options.groupValues[1].lowercase() in knownIds() -> {
                val id = options.groupValues[1].lowercase()
                val base = "https://rutube.ru/media/$id"
                respondJson(exchange, 200, JSONObject().put("id", id)
                    .put("video_balancer", JSONObject().put("m3u8", "$base/hls/master.m3u8").put("default", "$base/video.mp4")))
            }
            media != null && media.groupValues[1].lowercase() in knownIds() ->
                respondFile(exchange, File(data, "media/" + media.groupValues[2]))
            else -> respond(exchange, 404, "text/plain", "Not Found".toByteArray())
        }
    }

    companion object {
        /** A known id beside those of content.json. */
        const val TEST_ID = "7d3c1b2a9e8f40516273849a0b1c2d3e"
        private val HEX_ID = Regex("""(?<![0-9a-fA-F])[0-9a-fA-F]{32}(?![0-9a-fA-F])""")
        private val OPTIONS = Regex("""/api/play/options/([0-9a-fA-F]{32})/?""")
        private val MEDIA = Regex("""/media/([0-9a-fA-F]{32})/([\w/]+\.(?:mp4|m3u8|ts))""")
    }
}

/** The file with its media type; 404 when there is none. */
internal fun respondFile(exchange: HttpExchange, file: File) {
    val type = when (file.extension) {
        "mp4" -> "video/mp4"
        "m3u8" -> "application/vnd.apple.mpegurl"
        "ts" -> "video/mp2t"
        "png" -> "image/png"
        else -> "application/octet-stream"
    }
    if (file.isFile) respond(exchange, 200, type, file.readBytes())
    else respond(exchange, 404, "text/plain", "Not Found".toByteArray())
}
