package ru.solredex.lenta

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import ru.solredex.stubs.StubServers
import ru.solredex.stubs.device.DeviceSetup

/** The host's part around each app test (stub servers, Play services, codecs); outermost, before the activity. */
class LentaTestEnv : TestRule {
    val app: Application get() = ApplicationProvider.getApplicationContext()

    override fun apply(base: Statement, description: Description) = object : Statement() {
        override fun evaluate() {
            DeviceSetup.setUp(app)
            StubServers.requests.clear()
            base.evaluate()
        }
    }

    /** Saves a signed-in user as the login screens do. */
    fun signIn(id: Int = 7, name: String = "Анна", avatar: String = "") {
        app.getSharedPreferences("LentaPrefs", 0).edit()
            .putInt("user_id", id).putString("user_name", name).putString("user_avatar", avatar).commit()
    }

    /** The content API requests the app made, as "action=…&…" query strings. */
    fun apiQueries() = StubServers.requests("api.videohub.example").map { it.uri.substringAfter('?') }
}
