package ru.solredex.stubs

import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Test

class StubServersJvmTest {
    @Test
    fun plainJvm() {
        StubServers.start()
        val resp = OkHttpClient().newCall(Request.Builder().url("https://api.lenta-stats.example/blogs/blogsapi.php?action=video&id=j").build()).execute()
        assertEquals(200, resp.code)
        val conn = java.net.URL("https://api.lenta-stats.example/blogs/blogsapi.php?action=video&id=j2").openConnection() as java.net.HttpURLConnection
        assertEquals(200, conn.responseCode)
    }
}
