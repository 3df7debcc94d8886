package ru.solredex.stubs

import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.URL
import java.util.Base64
import javax.net.ssl.HttpsURLConnection

@RunWith(RobolectricTestRunner::class)
class StubServersTest {
    private fun api(q: String): Pair<Int, JSONObject> {
        val c = URL("https://api.videohub.example/blogs/blogsapi.php?$q").openConnection() as HttpsURLConnection
        val s = (if (c.responseCode == 200) c.inputStream else c.errorStream).bufferedReader().readText()
        return c.responseCode to JSONObject(s)
    }

    private fun post(url: String, body: okhttp3.RequestBody) =
        JSONObject(OkHttpClient().newCall(Request.Builder().url(url).post(body).build()).execute().body!!.string())

    @Test
    fun stubs() {
        javax.net.ssl.SSLContext.getDefault()
        StubServers.start()
        StubServers.start()
        // stats ping through HttpsURLConnection, OkHttp and media3
        val conn = URL("https://api.lenta-stats.example/blogs/blogsapi.php?action=video&id=v1").openConnection() as HttpsURLConnection
        conn.setRequestProperty("X-Platform", "Android")
        assertEquals(200, conn.responseCode)
        assertEquals(200, OkHttpClient().newCall(Request.Builder().url("https://api.lenta-stats.example/blogs/blogsapi.php?action=video&id=v2").build()).execute().code)
        val ds = androidx.media3.datasource.DefaultHttpDataSource.Factory().createDataSource()
        ds.open(androidx.media3.datasource.DataSpec(android.net.Uri.parse("https://api.lenta-stats.example/blogs/blogsapi.php?action=video&id=m")))
        ds.close()
        assertEquals("Android", StatsStub.pings().first().header("x-platform"))
        assertEquals(3, StatsStub.pings().size)
        assertEquals(404, OkHttpClient().newCall(Request.Builder().url("https://x.rutube.ru/").build()).execute().code)

        // content API
        val (_, p1) = api("action=new&page=1&limit=20")
        val videos = p1.getJSONObject("data").getJSONArray("videos")
        assertEquals(20, videos.length())
        assertEquals(24, p1.getJSONObject("data").getJSONObject("pagination").getInt("total"))
        assertEquals("2024-10-31T23:30:00", videos.getJSONObject(0).getString("publication_ts"))
        assertEquals(4, api("action=new&page=2&limit=20").second.getJSONObject("data").getJSONArray("videos").length())
        assertEquals("Эльбрус: восхождение", api("action=popular&page=1&limit=20").second.getJSONObject("data").getJSONArray("videos").getJSONObject(0).getString("title"))
        val found = api("action=search&q=" + android.net.Uri.encode("кинозал") + "&page=1&limit=20").second.getJSONObject("data")
        assertEquals(5, found.getJSONObject("pagination").getInt("total"))
        assertEquals(0, api("action=search&q=zzzz&page=1&limit=20").second.getJSONObject("data").getJSONArray("videos").length())
        val authors = api("action=authors&page=1&limit=20").second.getJSONObject("data")
        assertEquals(5, authors.getJSONArray("authors").length())
        assertEquals(1, authors.getJSONObject("pagination").getInt("pages"))
        println(authors.getJSONArray("authors").getJSONObject(0))
        assertEquals(5, api("action=author&id=2&page=1&limit=20").second.getJSONObject("data").getJSONArray("videos").length())
        val (code, err) = api("action=author&id=99")
        assertEquals(404, code); assertFalse(err.getBoolean("success"))
        assertEquals(400, api("action=bogus").first)
        val img = URL(videos.getJSONObject(0).getString("thumbnail_url")).openConnection() as HttpsURLConnection
        val bmp = android.graphics.BitmapFactory.decodeStream(img.inputStream)
        println("thumb ${bmp.width}x${bmp.height}")
        assertEquals(200, (URL(ContentApi.NO_AVATAR).openConnection() as HttpsURLConnection).responseCode)
        assertEquals(404, (URL("https://img.videohub.example/thumb/999.png").openConnection() as HttpsURLConnection).responseCode)

        // auth
        fun jwt(payload: String) = "e30." + Base64.getUrlEncoder().withoutPadding().encodeToString(payload.toByteArray()) + ".sig"
        val g = post("https://api.service.example/auth_lenta.php", FormBody.Builder()
            .add("id_token", jwt("""{"sub":"123","email":"anna@example.com","name":"Анна","picture":"https://img.videohub.example/avatar/1.png"}""")).build())
        println(g)
        assertTrue(g.getBoolean("success"))
        assertFalse(post("https://api.service.example/auth_lenta.php", FormBody.Builder().add("id_token", "junk").build()).getBoolean("success"))
        val json = "application/json; charset=utf-8".toMediaType()
        assertTrue(post("https://auth.example/email_auth_lenta.php?action=send_code", """{"email":"Anna@example.com"}""".toRequestBody(json)).getBoolean("success"))
        val code6 = StubServers.emailCodes["anna@example.com"]!!
        val bad = post("https://auth.example/email_auth_lenta.php?action=verify_code", """{"email":"anna@example.com","code":"000000x"}""".toRequestBody(json))
        assertEquals("Неверный код", bad.getString("error"))
        val ok = post("https://auth.example/email_auth_lenta.php?action=verify_code", """{"email":"anna@example.com","code":"$code6"}""".toRequestBody(json))
        println(ok)
        assertEquals(g.getInt("user_id"), ok.getInt("user_id"))
    }
}
