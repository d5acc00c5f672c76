package me.raltatia.dojo2daily.start

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.printToString
import java.io.File
import kotlinx.coroutines.runBlocking
import me.raltatia.dojo2daily.DojoDailyApp
import me.raltatia.dojo2daily.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import stubs.RitualStubServer

/**
 * Starts the app in its host: the stand-in server, then the real DojoDailyApp and MainActivity
 * under Robolectric, configured through the app's own settings store. Prints the Daily screen's
 * text and writes a picture of the window to target/daily.png. Run by the README's start command,
 * not by the test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        val key = "dev-key"
        val server = RitualStubServer(key)
        val url = server.start(System.getProperty("stub.port")?.toInt() ?: 0)
        try {
            val settings = (compose.activity.application as DojoDailyApp).container.settingsStore
            runBlocking {
                settings.saveServerUrl(url)
                settings.saveApiKey(key)
            }
            compose.waitUntil(20_000) { compose.onAllNodesWithTextCount("Ritual starten") > 0 }
            println("Stand-in server at $url (X-API-Key: $key)")
            println(compose.onRoot(useUnmergedTree = true).printToString())
            val view = compose.activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            compose.activity.runOnUiThread { view.draw(Canvas(bitmap)) }
            compose.waitForIdle()
            File("target").mkdirs()
            File("target/daily.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screen written to target/daily.png")
        } finally {
            server.shutdown()
        }
    }
}

private fun androidx.compose.ui.test.junit4.AndroidComposeTestRule<*, *>.onAllNodesWithTextCount(text: String): Int =
    onAllNodes(androidx.compose.ui.test.hasText(text), useUnmergedTree = true).fetchSemanticsNodes().size
