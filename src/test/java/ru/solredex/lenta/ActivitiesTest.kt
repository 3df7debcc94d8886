/*
 * Checks that every activity the app declares can be created from the intents its callers build.
 * Screens that need no extras get plain explicit intents. The sent helper runs an app function and
 * takes the intent it started from the Robolectric shadow, so the details, download and player
 * screens get their real extras. For each intent, the class must appear in the manifest, and after
 * a full setup the activity must not be finishing and must have a content view.
 */
package ru.solredex.lenta

import android.app.Activity
import android.content.Intent
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ActivitiesTest {
    @get:Rule
    val env = LentaTestEnv()

    private val video = VideoItem(
        "103", "Масло или лак?", "https://media.videohub.example/watch/103",
        "https://img.videohub.example/thumb/103.png", "Игорь Столяров", "Описание", 765, 8900L, "20.10.2024", false
    )

    /** The intent that the app's own call starts. */
    private fun sent(call: () -> Unit): Intent {
        // The call should start one activity. nextStartedActivity pops that intent, or gives null
        // when nothing was started, which then fails at the component lookup below.
        call()
        return shadowOf(env.app).nextStartedActivity
    }

    @Test
    fun everyActivityOfTheManifestOpensWithWhatItsCallersSend() {
        // Signing in matters here: without a user, DownloadActivity finishes at once, as
        // DownloadGateTest shows, and the isFinishing check would fail.
        env.signIn()
        val plain = listOf(
            MainActivity::class.java, SearchActivity::class.java, AuthorsActivity::class.java,
            DownloadedMoviesActivity::class.java, LoginActivity::class.java, EmailAuthActivity::class.java,
            TvAuthActivity::class.java, PhoneAuthActivity::class.java, ProfileActivity::class.java,
        ).map { Intent(env.app, it) }
        val fromCallers = listOf(
            sent { openDetails(env.app, video) },
            sent { openDownload(env.app, video) },
            sent { openVideoPlayer(env.app, video, "https://rutube.ru/media/x/video.mp4") },
        )
        val manifest = env.app.packageManager
            .getPackageInfo(env.app.packageName, android.content.pm.PackageManager.GET_ACTIVITIES)
            .activities.map { it.name }.toSet()
        for (intent in plain + fromCallers) {
            val name = intent.component!!.className
            assertTrue(name, name in manifest)
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(name) as Class<Activity>
            // setup() moves the activity through create, start and resume until it is visible. use
            // closes the controller, destroying the activity before the next intent is tried.
            Robolectric.buildActivity(cls, intent).setup().use { controller ->
                val activity = controller.get()
                assertFalse(name, activity.isFinishing)
                assertNotNull(name, activity.window.decorView.findViewById(android.R.id.content))
            }
        }
    }
}
