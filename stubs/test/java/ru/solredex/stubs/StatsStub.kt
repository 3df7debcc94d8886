// Stub: stands in for the statistics ping https://api.lenta-stats.example/blogs/blogsapi.php?action=video&id=
// (PlayerActivity.sendStatistics). It answers 200; the requests and their X-* headers are kept in
// StubServers.requests (see pings()).
package ru.solredex.stubs

import org.json.JSONObject

object StatsStub {
    const val HOST = "api.lenta-stats.example"

    fun mount() = StubServers.handle(HOST) { ex ->
        val id = queryParams(ex.requestURI.rawQuery?.let { "?$it" } ?: "")["id"]
        if (ex.requestURI.path == "/blogs/blogsapi.php" && id != null) respondJson(ex, 200, JSONObject().put("success", true).put("id", id))
        else respondJson(ex, 400, JSONObject().put("success", false).put("message", "action=video&id= expected"))
    }

    /** The pings received, oldest first. */
    fun pings(): List<StubRequest> = StubServers.requests(HOST)
}
