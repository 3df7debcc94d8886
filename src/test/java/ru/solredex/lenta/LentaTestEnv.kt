package ru.solredex.lenta

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import org.json.JSONObject
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import ru.solredex.stubs.ContentApi
import ru.solredex.stubs.StubServers
import ru.solredex.stubs.device.DeviceSetup
import ru.solredex.stubs.respondJson
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** The host's part around each app test (stub servers, Play services, codecs); outermost, before the activity. */
class LentaTestEnv : TestRule {
    val app: Application get() = ApplicationProvider.getApplicationContext()

    override fun apply(base: Statement, description: Description) = object : Statement() {
        override fun evaluate() {
            DeviceSetup.setUp(app)
            StubServers.requests.clear()
            try { base.evaluate() } finally { ContentApi.mount() }
        }
    }

    /** Saves a signed-in user as the login screens do. */
    fun signIn(id: Int = 7, name: String = "Анна", avatar: String = "") {
        app.getSharedPreferences("LentaPrefs", 0).edit()
            .putInt("user_id", id).putString("user_name", name).putString("user_avatar", avatar).commit()
    }

    /** The content API requests the app made, as "action=…&…" query strings. */
    fun apiQueries() = StubServers.requests("api.videohub.example").map { it.uri.substringAfter('?') }

    /** Until the test ends, the content API answers every request with [status] and [json] instead of its data. */
    fun answerApi(status: Int, json: JSONObject) = StubServers.handle(ContentApi.HOST) { respondJson(it, status, json) }

    /**
     * Until the test ends, content API requests whose query holds [part] wait for [release] before they are
     * answered; the latch returned opens once one of them has been answered.
     */
    fun holdApi(part: String, release: CountDownLatch): CountDownLatch {
        val answered = CountDownLatch(1)
        StubServers.handle(ContentApi.HOST) { ex ->
            val held = part in ex.requestURI.query.orEmpty()
            if (held) release.await(10, TimeUnit.SECONDS)
            ContentApi.api(ex)
            if (held) answered.countDown()
        }
        return answered
    }

    /** Until the test ends, the content API is down: [status] with success:false and [message] (none if null). */
    fun failApi(status: Int, message: String? = "Сервис недоступен") =
        answerApi(status, JSONObject().put("success", false).put("message", message))

    /** Waits up to 10 s for [done], letting the main thread run its posted work (withContext(Main)…) between checks. */
    fun waitFor(compose: ComposeTestRule, done: () -> Boolean) = compose.waitUntil(10_000) { compose.waitForIdle(); done() }

    /** Waits up to 10 s for a node that shows [text]. */
    fun waitForText(compose: ComposeTestRule, text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** Waits for the app to start an activity (Robolectric records it, starts none) and takes that intent. */
    fun nextStarted(compose: ComposeTestRule): Intent {
        waitFor(compose) { shadowOf(app).peekNextStartedActivity() != null }
        return shadowOf(app).nextStartedActivity
    }
}
