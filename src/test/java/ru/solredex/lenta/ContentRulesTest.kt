/*
 * Calls the loaders directly under runBlocking and compares what they pass to their callbacks with
 * the content stub's data. outcome wraps one loader call and collects results and errors in
 * synchronized lists, since the callbacks may come from other threads. It also asserts that
 * exactly one callback fired. The tests cover page counts, how a video's id is chosen, the error
 * text for each kind of failure, and ApiUtils formatting.
 */
package ru.solredex.lenta

import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Collections

/** The rules the feed, search, authors and details screens rest on, through the public loaders and the content stub. */
@RunWith(RobolectricTestRunner::class)
class ContentRulesTest {
    @get:Rule
    val env = LentaTestEnv()

    /** What one loader call gave: its items and page count, or its errors (exactly one of the two). */
    private class Outcome<T>(val items: List<T>?, val pages: Int?, val errors: List<String>)

    /**
     * load receives both callbacks. runBlocking returns only after the loader has finished, so
     * every callback it made is counted.
     */
    private fun <T> outcome(load: suspend (onResult: (List<T>, Int) -> Unit, onError: (String) -> Unit) -> Unit): Outcome<T> {
        val results = Collections.synchronizedList(mutableListOf<Pair<List<T>, Int>>())
        val errors = Collections.synchronizedList(mutableListOf<String>())
        runBlocking { load({ list, pages -> results += list to pages }, { errors += it }) }
        // Exactly one of onResult and onError must fire. Both or neither fail with the message
        // "callbacks".
        assertEquals("callbacks", 1, results.size + errors.size)
        return Outcome(results.firstOrNull()?.first, results.firstOrNull()?.second, errors)
    }

    private fun videos(action: String, page: Int = 1, query: String? = null) =
        outcome { ok, error -> loadVideosFromApi(env.app, action, page, query, ok, error) }
    private fun authors() = outcome { ok, error -> loadAuthorsFromApi(env.app, 1, ok, error) }
    private fun authorVideos(id: Int) = outcome { ok, error -> loadAuthorVideos(env.app, id, 1, ok, error) }

    @Test
    fun pageCounts() {
        // videos: the ceiling of total / limit (limit 20)
        val counts = { o: Outcome<VideoItem> -> o.items?.size to o.pages }
        // Worked case: 24 videos at limit 20 give ceil(24 / 20) = 2 pages, 20 items on page 1 and
        // 4 on page 2. Exactly 20 gives 1 page, and none gives 0.
        assertEquals(20 to 2, counts(videos("new")))                       // 24 videos
        assertEquals(4 to 2, counts(videos("new", 2)))
        assertEquals(20 to 2, counts(videos("search", query = "с")))       // 22
        assertEquals(20 to 1, counts(videos("search", query = "в")))       // exactly 20
        assertEquals(0 to 0, counts(videos("search", query = "зебра")))    // none
        assertEquals(5 to 1, counts(videos("search", query = "кинозал")))  // an author's name
        assertEquals(1 to 1, counts(videos("search", query = "свёклой")))  // a description
        assertEquals(4 to 1, counts(authorVideos(4)))
        // authors: "pages" as sent
        val all = authors()
        assertEquals(1, all.pages)
        // An author without an avatar comes back with null in that field, not an empty string.
        assertEquals(AuthorItem(1, "Кухня Марины", "https://img.videohub.example/avatar/1.png", 5, 103150), all.items!![0])
        assertEquals(AuthorItem(4, "Игорь Столяров", null, 4, 35700), all.items[3])
    }

    @Test
    fun idIsTheRemidOfFullLengthElseTheId() {
        // Both feed pages are joined so a title is found whichever page it lands on.
        val feed = videos("new").items!! + videos("new", 2).items!!
        // A 32-character remid replaces the plain id and also builds the rutube watch URL from it.
        assertEquals(
            VideoItem(
                "af76abe8e534ab467927141ff758f755", "Борщ за 40 минут", "https://rutube.ru/video/af76abe8e534ab467927141ff758f755/",
                "https://img.videohub.example/thumb/101.png", "Кухня Марины", "Классический борщ со свёклой и фасолью, пошагово.",
                742, 15320, "17.05.2024", false
            ),
            feed.single { it.title == "Борщ за 40 минут" }
        )
        assertEquals("102", feed.single { it.title == "Блины на молоке" }.id) // remid ""
        // a remid short of 32 characters is not taken either; missing fields take their defaults
        env.answerApi(200, JSONObject("""{"success": true, "data": {"videos": [{"id": "7", "remid": "af76abe8e534"}],
            "pagination": {"total": 1, "limit": 20}}}"""))
        // With only an id, the defaults apply: the title "Без названия", the author "Автор", empty
        // strings, zero counts and false.
        assertEquals(listOf(VideoItem("7", "Без названия", "", "", "Автор", "", 0, 0, "", false)), videos("new").items)
    }

    @Test
    fun fetchFromApiErrors() {
        // not 200
        assertEquals(listOf("Ошибка: HTTP Error: 404"), authorVideos(999).errors)      // unknown author
        // The prefixes differ by loader: author videos report "Ошибка: HTTP Error: 404", while
        // video loads pass the bare "HTTP Error: 400".
        assertEquals(listOf("HTTP Error: 400"), videos("trending").errors)             // unknown action
        assertEquals(listOf("HTTP Error: 400"), videos("search", query = " ").errors)  // blank query
        // 200 but not JSON
        val errors = mutableListOf<String>()
        // A 200 page that is not JSON makes fetchFromApi return null and pass the JSONObject parse
        // message to onError.
        val page = runBlocking { fetchFromApi(env.app, "https://media.videohub.example/watch/102", { it }, { errors += it }) }
        assertNull(page)
        assertTrue(errors.toString(), errors.single().contains("cannot be converted to JSONObject"))
        // 200 with success:false: its message, else each loader's own
        env.failApi(200, "Сервис на обслуживании")
        // A success:false reply with a message passes that message through unchanged in all three
        // loaders.
        for (o in listOf(videos("new"), authors(), authorVideos(1))) assertEquals(listOf("Сервис на обслуживании"), o.errors)
        env.failApi(200, null)
        // Without a message, each loader falls back to its own text.
        assertEquals(listOf("API Error", "Ошибка загрузки авторов", "Ошибка сервера"),
            listOf(videos("new"), authors(), authorVideos(1)).map { it.errors.single() })
    }

    @Test
    fun apiUtilsFormats() {
        // Hours appear only from 3600 s on: 75 gives 1:15, while 3725 gives 1:02:05 with
        // zero-padded minutes.
        assertEquals(listOf("0:00", "1:15", "59:59", "1:00:00", "1:02:05"), listOf(0, 75, 3599, 3600, 3725).map(ApiUtils::formatDuration))
        // Views under 1000 stay plain. 1500 gives "1,5 тыс." with a comma decimal, and 999_999
        // rounds up to "1 млн".
        assertEquals(
            listOf("999", "1 тыс.", "1,5 тыс.", "103,2 тыс.", "153 тыс.", "1 млн", "2,3 млн"),
            listOf(999L, 1000, 1500, 103150, 153000, 999_999, 2_300_000).map(ApiUtils::formatHits)
        )
        // Date-times with or without a zone, and a bare date, all come out as dd.MM.yyyy. Empty
        // stays empty, and text that does not parse, such as "вчера", passes through unchanged.
        assertEquals(
            listOf("17.05.2024", "14.08.2024", "01.10.2024", "17.05.2024", "", "вчера"),
            listOf("2024-05-17T12:30:00", "2024-08-14T16:20:00Z", "2024-10-01T08:00:00.000+03:00", "2024-05-17", "", "вчера")
                .map(ApiUtils::formatDateFromAPI)
        )
    }
}
