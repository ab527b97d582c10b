/*
 * Robolectric tests that start MainActivity against the BackendRule and drive it through the
 * Compose test rule. Each test uses the same helpers: enter walks past onboarding into a tab,
 * waitFor and shows poll the screen's texts, and opened checks that the guide reader finished
 * loading. The tests cover the guides screen and the bundled magazine, a guide download that fails
 * and is retried, searching and opening articles, and back navigation inside the in-app web
 * screen.
 */
package ch.gilde.app

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Guides and magazines, articles and the in-app web screen, from MainActivity. */
@RunWith(RobolectricTestRunner::class)
class GuidesTest {
    /**
     * Order 0 makes this the outer rule, so the backend is running before the activity launches.
     */
    @get:Rule(order = 0)
    val backend = BackendRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Lazy because compose.activity only exists once the rule has started the activity. These
     * bytes are the expected content of the copied magazine and also the PDF that the download
     * test serves.
     */
    private val magazine by lazy { compose.activity.assets.open("magazin-2026.pdf").readBytes() }
    /**
     * The reader keeps its PDFs here, named guide-<id>.pdf or magazine-<id>.pdf as checked below.
     */
    private val guides by lazy { File(compose.activity.filesDir, "guides") }

    /**
     * Unlike assertExists this never fails. It is true when any node's text contains the given
     * text.
     */
    private fun shows(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    /**
     * Throws if the text has not appeared within 10 seconds.
     */
    private fun waitFor(text: String) = compose.waitUntil(10_000) { shows(text) }

    /**
     * onNode needs exactly one scrollable node on screen, otherwise it fails.
     */
    private fun scrollTo(text: String) = compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text, substring = true))

    /** Past the onboarding without an account, once the restaurants have loaded, then to the tab. */
    private fun enter(tab: String) {
        // The three taps must come in this order, one per onboarding step.
        compose.onNodeWithText("Weiter").performClick()
        compose.onNodeWithText("Zur Anmeldung").performClick()
        compose.onNodeWithText("Ohne Konto entdecken").performClick()
        // The first restaurant's name shows that the catalog has loaded before a tab is chosen.
        waitFor("Seehus am Quai")
        compose.onNodeWithText(tab).performClick()
    }

    /** The reader got its local file: loading ended without the retry of a failed download. */
    private fun opened() {
        // The loading text disappears on both success and failure, so the retry text is checked
        // afterwards to tell the two apart.
        compose.waitUntil(10_000) { !shows("Wird geladen") }
        assertFalse(shows("Erneut versuchen"))
    }

    private fun back() = compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }

    /**
     * Depth-first search through the view tree that returns the first WebView it finds, or null.
     */
    private fun View.webView(): WebView? =
        this as? WebView ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).webView() } }

    @Test
    fun guidesListOpensTheMagazineAndTheDetailItsGuide() {
        enter("Guides")
        compose.onNodeWithText("Generalversammlung →").performClick()
        compose.onNodeWithText("19. April 2027 · Locarno, Tessin").assertExists()
        compose.onNodeWithText("Bericht in der App lesen").assertExists()
        back()
        scrollTo("Frühere Ausgaben")
        scrollTo("PDFs werden bei Bedarf")
        compose.onNodeWithContentDescription("Gourmet Guide 2023").assertExists()
        // Scrolls back to the top so the 2026 magazine cover can be tapped again.
        compose.onNode(hasScrollToNodeAction()).performScrollToIndex(0)
        // The bundled magazine is copied from the assets; its url is never asked.
        compose.onNodeWithContentDescription("Gilde Magazin 2026").performClick()
        compose.waitUntil(10_000) { File(guides, "magazine-2026.pdf").exists() }
        assertArrayEquals(magazine, File(guides, "magazine-2026.pdf").readBytes())
        opened()
        back()
        // The detail's listing opens the 2026 guide, here already kept on the device.
        File(guides, "guide-2026.pdf").writeBytes(magazine)
        compose.onNodeWithText("Restaurants").performClick()
        compose.onNodeWithText("Seehus am Quai").performClick()
        scrollTo("Gourmet Guide 2026, Seite 42 →")
        compose.onNodeWithText("Gourmet Guide 2026, Seite 42 →").performClick()
        compose.onNodeWithText("Gourmet Guide 2026").assertExists()
        opened()
    }

    @Test
    fun downloadShowsItsSizeOffersARetryAndHappensOnce() {
        var requests = 0
        val pdf = magazine
        val answer = CountDownLatch(1)
        // Port 0 picks a free port. The first request waits on the latch and then answers 503, and
        // every later request gets the PDF.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/g.pdf") { exchange ->
                if (++requests == 1) {
                    // Blocking here keeps the reader in its loading state until the test has seen
                    // the size text.
                    answer.await()
                    exchange.sendResponseHeaders(503, -1)
                } else {
                    exchange.sendResponseHeaders(200, pdf.size.toLong())
                    exchange.responseBody.write(pdf)
                }
                exchange.close()
            }
            start()
        }
        try {
            // A size of 18_400_000 bytes shows as "18 MB", and below a size of 853 shows as "1
            // MB".
            val document = GuideDocument("2099", "Testführer", "http://127.0.0.1:${server.address.port}/g.pdf", 18_400_000, true)
            // Replaces the activity's content with the reader alone, with an empty close callback.
            compose.runOnUiThread { compose.activity.setContent { GildeGuideReader(document, 0) {} } }
            waitFor("Wird geladen … (18 MB)")
            answer.countDown()
            waitFor("Erneut versuchen")
            // A failed download leaves no file behind.
            assertFalse(File(guides, "guide-2099.pdf").exists())
            compose.onNodeWithText("Erneut versuchen").performClick()
            compose.waitUntil(10_000) { File(guides, "guide-2099.pdf").exists() }
            assertArrayEquals(pdf, runBlocking { CachedGuideLoader(compose.activity, document).load() }.readBytes())
            // Still two requests after load(), so load() read the file kept on the device.
            assertEquals(2, requests)
            assertEquals("1 MB", document.copy(sizeBytes = 853).fileSize)
        } finally {
            // In finally, so the server stops even when an assertion fails.
            server.stop(0)
        }
    }

    @Test
    fun articlesSearchOpenAndAFeaturedRestaurant() {
        enter("Magazin")
        val search = compose.onNode(hasSetTextAction())
        // Each triple is a query, a title that must show and a title that must be hidden.
        // Lowercase "grotto" matches "Grotto", and "Felchen" only appears in an article's text,
        // not its title.
        for ((query, found, hidden) in listOf(
            Triple("grotto", "Risotto wie im Grotto", "Wild aus der Region"),
            Triple("Saison", "Wild aus der Region", "Risotto wie im Grotto"),
            Triple("Felchen", "Fisch vom See, frisch auf den Tisch", "Wild aus der Region"),
        )) {
            // Replaces the whole field, so the previous query does not carry over.
            search.performTextReplacement(query)
            compose.onNodeWithText(found).assertExists()
            assertFalse(shows(hidden))
        }
        compose.onNodeWithText("Fisch vom See, frisch auf den Tisch").performClick()
        compose.onNodeWithText("Egli, Felchen und Hecht", substring = true).assertExists()
        scrollTo("Auberge du Lac · Restaurant ansehen")
        compose.onNodeWithText("Seehus am Quai · Restaurant ansehen").performScrollTo().performClick()
        compose.onNodeWithText("Wir kochen", substring = true).assertExists()
        back()
        // After back, the article is shown again with its featured link.
        compose.onNodeWithText("Auberge du Lac · Restaurant ansehen").assertExists()
    }

    @Test
    fun webScreenBackGoesBackInThePageThenCloses() {
        enter("Restaurants")
        compose.onNodeWithText("Seehus am Quai").performClick()
        compose.onNodeWithText("Tisch reservieren").performScrollTo().performClick()
        compose.waitForIdle()
        // The !! fails the test if the screen holds no WebView.
        val web = shadowOf(compose.activity.window.decorView.webView()!!)
        assertEquals("https://seehus.example/reservation", web.lastLoadedUrl)
        // Two history entries give the page somewhere to go back to, so the first back goes back
        // in the page.
        web.pushEntryToHistory("https://seehus.example/reservation")
        web.pushEntryToHistory("https://seehus.example/reservation/tisch")
        back()
        assertEquals(1, web.goBackInvocations)
        assertFalse(shows("Tisch reservieren"))
        // With nothing left to go back to in the page, this back closes the web screen and returns
        // to the detail.
        back()
        compose.onNodeWithText("Tisch reservieren").assertExists()
    }
}
