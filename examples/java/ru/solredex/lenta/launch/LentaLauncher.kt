package ru.solredex.lenta.launch

import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import ru.solredex.lenta.MainActivity
import ru.solredex.stubs.device.DeviceSetup
import java.io.File

/**
 * Starts the app as a device would, with Robolectric as the device:
 *
 *     mvn -q test -Dtest=LentaLauncher -Dsurefire.failIfNoSpecifiedTests=false
 *
 * The host's part only: the stub servers and the device's Play services and codecs (stubs/), then the
 * launcher intent of the manifest; it waits for the feed, saves a screenshot to target/lenta-feed.png and
 * prints what the screen shows.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w600dp-h960dp")
class LentaLauncher {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun launch() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        DeviceSetup.setUp(app)
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val component = app.packageManager.resolveActivity(launch, 0)!!.activityInfo.name
        println("Launcher activity: $component")
        ActivityScenario.launch<MainActivity>(launch.setClassName(app, component)).use { scenario ->
            val texts = SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)
            compose.waitUntil(20_000) { compose.onAllNodes(texts, useUnmergedTree = true).fetchSemanticsNodes().size > 10 }
            Thread.sleep(1_000) // the thumbnails
            compose.waitForIdle()
            scenario.onActivity { activity ->
                val root = activity.window.decorView
                val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                root.draw(Canvas(bitmap))
                val out = File("target/lenta-feed.png")
                out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("Screenshot: ${out.absolutePath} (${bitmap.width}x${bitmap.height})")
            }
            println("On screen:")
            compose.onAllNodes(texts, useUnmergedTree = true).fetchSemanticsNodes().forEach { node ->
                println("  " + node.config.getOrNull(SemanticsProperties.Text).orEmpty().joinToString(" "))
            }
        }
    }
}
