package ru.solredex.stubs

import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.URL
import javax.net.ssl.HttpsURLConnection

@RunWith(RobolectricTestRunner::class)
class StubServersTest {
    @Test
    fun httpsThroughProxy() {
        println("providers: " + java.security.Security.getProviders().joinToString { it.name })
        println("HttpsURLConnection loader: " + HttpsURLConnection::class.java.classLoader)
        // make a default context first, as the app's earlier code may have
        javax.net.ssl.SSLContext.getDefault()
        val early = OkHttpClient()
        StubServers.start()
        StubServers.start()
        val conn = URL("https://api.lenta-stats.example/blogs/blogsapi.php?action=video&id=v1").openConnection() as HttpsURLConnection
        conn.setRequestProperty("X-Platform", "Android")
        assertEquals(200, conn.responseCode)
        println(conn.inputStream.bufferedReader().readText())
        val resp = OkHttpClient().newCall(Request.Builder().url("https://api.lenta-stats.example/blogs/blogsapi.php?action=video&id=v2").build()).execute()
        assertEquals(200, resp.code)
        println(resp.body!!.string())
        val nohost = OkHttpClient().newCall(Request.Builder().url("https://x.rutube.ru/").build()).execute()
        assertEquals(404, nohost.code)
        assertEquals("Android", StatsStub.pings().first().header("x-platform"))
        assertTrue(StatsStub.pings().size == 2)
        val ds = androidx.media3.datasource.DefaultHttpDataSource.Factory().createDataSource()
        ds.open(androidx.media3.datasource.DataSpec(android.net.Uri.parse("https://api.lenta-stats.example/blogs/blogsapi.php?action=video&id=m")))
        val buf = ByteArray(100); println("media3: " + String(buf, 0, ds.read(buf, 0, 100))); ds.close()
        println("early client: " + runCatching { early.newCall(Request.Builder().url("https://api.lenta-stats.example/blogs/blogsapi.php?action=video&id=e").build()).execute().code })
    }
}
