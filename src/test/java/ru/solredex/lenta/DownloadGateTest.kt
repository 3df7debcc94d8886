/*
 * Checks that downloading needs a signed-in user, both from a feed card's menu and from
 * DownloadActivity opened directly. Signed out, the menu starts nothing and shows a "Требуется
 * вход" dialog whose positive button opens LoginActivity. A directly opened DownloadActivity
 * finishes at once and opens login too. After signIn, the same menu starts DownloadActivity for
 * the first card's video.
 */
package ru.solredex.lenta

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Assert.*
import org.junit.*
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import ru.solredex.lenta.Downloads.text

@RunWith(RobolectricTestRunner::class)
class DownloadGateTest {
    private val env = LentaTestEnv()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(env).around(compose)

    /**
     * Opens the first card's menu and taps download, returning the intent that was started, or
     * null when none was.
     */
    private fun downloadFromTheFirstCard(): Intent? {
        compose.onAllNodesWithContentDescription("Меню").onFirst().performClick()
        compose.onNodeWithText("Скачать").performClick()
        compose.waitForIdle()
        return shadowOf(env.app).nextStartedActivity
    }

    private fun open(intent: Intent) = Robolectric.buildActivity(DownloadActivity::class.java, intent).setup().get()

    @Test
    fun downloadNeedsASignedInUser() {
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Топ-10 фильмов ужасов 80-х").fetchSemanticsNodes().isNotEmpty() }
        // Null here means no activity was started while signed out.
        assertNull(downloadFromTheFirstCard())
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Требуется вход", shadowOf(dialog).title)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The button's work runs through the main looper, so the looper is idled before the
        // started intent is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(LoginActivity::class.java.name, shadowOf(env.app).nextStartedActivity.component!!.className)

        assertTrue(open(Intent(env.app, DownloadActivity::class.java)).isFinishing)
        assertEquals(LoginActivity::class.java.name, shadowOf(env.app).nextStartedActivity.component!!.className)

        env.signIn()
        val intent = downloadFromTheFirstCard()!!
        // The download screen must show the title of the first card's video.
        assertEquals("Топ-10 фильмов ужасов 80-х", open(intent).text(R.id.video_title))
    }
}
