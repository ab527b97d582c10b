package ch.gilde.app

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start: MainActivity under Robolectric, the app's Android host here, with the back-end
 * stand-in of stubs/backend on 127.0.0.1 (assets/config.local.json points the app at it). It
 * prints the first screen's visible texts and writes its PNG to target/start/first-screen.png.
 * Run by `mvn -Pstart test`; not part of the test run. The PNG needs Robolectric's native
 * graphics, which its native runtime has for x86_64 Linux only: the pom sets
 * robolectric.graphicsMode to NATIVE there.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule(order = 0)
    val backend = BackendRule()

    @get:Rule(order = 1)
    val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        app.waitForIdle()
        val texts = app.onAllNodes(SemanticsMatcher("visible text") { true }, useUnmergedTree = true)
            .fetchSemanticsNodes()
            .flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
        println("Visible texts of the first screen:")
        texts.forEach { println("  $it") }
        if (System.getProperty("robolectric.graphicsMode") != "NATIVE") {
            println("No screenshot: Robolectric's native graphics are not available on ${System.getProperty("os.arch")}.")
            return
        }
        app.activityRule.scenario.onActivity { activity ->
            val window = activity.window
            val bitmap = Bitmap.createBitmap(window.decorView.width, window.decorView.height, Bitmap.Config.ARGB_8888)
            var result = -1
            PixelCopy.request(window, bitmap, { result = it }, Handler(Looper.getMainLooper()))
            shadowOf(Looper.getMainLooper()).idle()
            check(result == PixelCopy.SUCCESS) { "PixelCopy failed: $result" }
            val png = File("target/start/first-screen.png").apply { parentFile.mkdirs() }
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: ${png.absolutePath}")
        }
    }
}
