/*
 * Tests the card wallet reached from the profile, signed out or signed in with the e-mail code
 * that the backend records, and the parser parseCardScanPayload. Cards are entered by typing, or
 * from a generated photo of QR codes returned through Robolectric's shadow activity result.
 * Balance pages are driven by answering the WebView's JavaScript callback and calling its client's
 * error hook by hand. History tests unlock with a CVC, page through redemptions and hold the
 * backend's monitor, so that a request is still pending while the signed-in user changes.
 */
package ch.gilde.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.core.view.children
import androidx.lifecycle.ViewModelProvider
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import io.github.jan.supabase.auth.auth
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class WalletTest {
    @get:Rule(order = 0)
    val backend = BackendRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The card number the backend's seed knows; its last four digits appear in the masked form.
     */
    private val seeded = "6280491234567890"

    /** The session outlives the test (androidx.startup keeps the first test's context): drop it. */
    private fun text(t: String) = compose.onNodeWithText(t)
    /**
     * Counts nodes containing the text anywhere, so checks work on partial labels such as "−CHF".
     */
    private fun count(t: String) = compose.onAllNodes(hasText(t, substring = true)).fetchSemanticsNodes().size
    /**
     * Polls for up to ten seconds, for text that appears only after a backend round trip.
     */
    private fun waitFor(t: String) = compose.waitUntil(10_000) { count(t) > 0 }

    /** Onboarding, signed in by e-mail code when [email] is given, then profile → wallet. */
    private fun openWallet(email: String? = null) {
        text("Zur Anmeldung").performClick()
        // Signed in, the code the backend recorded for the address is typed, after the resend
        // button confirms that a code was requested; "Profil" then marks a completed sign-in.
        if (email == null) text("Ohne Konto entdecken").performClick() else {
            text("Mit E-Mail fortfahren").performClick()
            text("E-Mail").performTextInput(email)
            text("Code senden").performClick()
            waitFor("Neuen Code senden")
            text("Code").performTextInput(backend.backend.lastCode(email)!!)
            text("Anmelden").performClick()
            waitFor("Profil")
        }
        text("Profil").performClick()
        text(" Meine Gilde-Karten").performClick()
    }

    /**
     * The button can lie below the visible area, so it is scrolled into view first.
     */
    private fun openSheet() = text("Karte hinzufügen").performScrollTo().performClick()

    private fun addCard(number: String, name: String) {
        openSheet()
        text("Name der Karte").performTextInput(name)
        text("16-stellige Kartennummer").performTextInput(number)
        text("Karte speichern").performScrollTo().performClick()
    }

    /** Anna adds the seeded card and unlocks its history with the CVC. */
    private fun unlockHistory() {
        openWallet("anna.meier@example.ch")
        addCard(seeded, "Geschenk")
        text("Geschenk").performClick()
        text("Reservationen").performClick()
        // Waits for the unlock form before typing the CVC into it.
        waitFor("Historie freischalten")
        text("CVC").performTextInput("482")
        text("Historie freischalten").performScrollTo().performClick()
    }

    /** Picks a photo with one QR code per content, side by side, in the photo picker. */
    private fun pickPhoto(vararg contents: String) {
        text(" QR-Code aus Foto lesen").performScrollTo().performClick()
        // Each QR code fills its own 240 × 240 square side by side, so two contents give a 480 ×
        // 240 bitmap.
        val size = 240
        val photo = Bitmap.createBitmap(size * contents.size, size, Bitmap.Config.ARGB_8888)
        contents.forEachIndexed { i, content ->
            val code = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size)
            // Module (x, y) of code i lands at x offset i × 240, black where the bit matrix is set
            // and white elsewhere.
            for (x in 0 until size) for (y in 0 until size) photo.setPixel(i * size + x, y, if (code[x, y]) Color.BLACK else Color.WHITE)
        }
        compose.activityRule.scenario.onActivity { activity ->
            val file = File(activity.cacheDir, "card.png")
            // PNG is lossless, so the decoder sees exactly these pixels.
            file.outputStream().use { photo.compress(Bitmap.CompressFormat.PNG, 100, it) }
            val shadow = shadowOf(activity)
            // Answers the intent the activity last started for a result, returning the file's URI
            // as if the user had picked it.
            shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        compose.waitForIdle()
    }

    /** The topmost WebView of all windows (the activity's and the dialogs'). */
    private fun webView(): WebView {
        // Reaches the WindowManagerGlobal singleton by reflection to get every root view, dialog
        // windows included.
        val global = ReflectionHelpers.callStaticMethod<Any>(Class.forName("android.view.WindowManagerGlobal"), "getInstance")
        fun find(v: View): WebView? = v as? WebView ?: (v as? ViewGroup)?.children?.firstNotNullOfOrNull(::find)
        // mViews holds root views in the order they were added, so reversing it searches the
        // newest window first. firstNotNullOf throws if no window holds a WebView.
        return ReflectionHelpers.getField<List<View>>(global, "mViews").reversed().firstNotNullOf(::find)
    }

    @Test
    fun addByNumberKeptAfterRestartDuplicateRefused() {
        openWallet()
        openSheet()
        // The scanner reports itself unavailable here; after OK the number is typed by hand
        // instead.
        text("QR-Code scannen").performScrollTo().performClick()
        waitFor("Der QR-Scanner ist gerade nicht verfügbar")
        text("OK").performClick()
        text("16-stellige Kartennummer").performTextInput(seeded)
        text("Karte speichern").performScrollTo().performClick()
        // The card is still listed after the activity is recreated.
        compose.activityRule.scenario.recreate()
        text("Meine Gilde-Karte").assertExists()
        // The mask keeps only the last four digits, with groups separated by two spaces.
        text("••••  ••••  ••••  7890").assertExists()
        // The same number under another name is refused, so duplicates are detected by number.
        addCard(seeded, "Noch einmal")
        text("Diese Karte ist bereits hinterlegt.").assertExists()
    }

    @Test
    fun photoWithOneCardFillsTheNumberTwoCardsAreRefused() {
        openWallet()
        openSheet()
        // Two different card numbers in one photo leave no single card, so the photo is refused.
        pickPhoto("1111 2222 3333 4444", "https://shop.boncard.ch/gilde/balance?card=5555666677778888")
        waitFor("Kein eindeutiger Karten-QR-Code im Foto.")
        text("OK").performClick()
        // The link's dashed number and the plain number name the same card, so the photo is
        // accepted and fills in the number.
        pickPhoto("https://shop.boncard.ch/gilde/balance?card=6280-4912-3456-7890", seeded)
        text(seeded).assertExists()
        text("Karte speichern").performScrollTo().performClick()
        text("••••  ••••  ••••  7890").assertExists()
    }

    @Test
    fun photoWithBalanceLinkOpensTheBalancePage() {
        openWallet()
        openSheet()
        // A balance link without a card parameter opens the issuer page in a WebView instead of
        // filling in a number.
        pickPhoto("https://shop.boncard.ch/gilde/balance")
        text("Boncard-Saldo").assertExists()
        val page = shadowOf(webView())
        assertEquals("https://shop.boncard.ch/gilde/balance", page.lastLoadedUrl)
        compose.mainClock.advanceTimeBy(600)
        compose.waitUntil(5_000) { page.lastEvaluatedJavascriptCallback != null }
        // evaluateJavascript hands back a string result as a JSON-quoted string, hence the extra
        // quote. The number in it fills the form and closes the page.
        page.lastEvaluatedJavascriptCallback.onReceiveValue(JSONObject.quote("""{"number":"$seeded","balance":"80.00","validity":"","status":""}"""))
        compose.waitForIdle()
        text("Boncard-Saldo").assertDoesNotExist()
        text(seeded).assertExists()
    }

    @Test
    fun removeAsksFirst() {
        openWallet()
        addCard(seeded, "Geschenk")
        text("Geschenk").performClick()
        compose.onNodeWithContentDescription("Karte entfernen").performClick()
        text("Abbrechen").performClick()
        text("Geschenk").assertExists()
        compose.onNodeWithContentDescription("Karte entfernen").performClick()
        text("Karte entfernen?").assertExists()
        text("Entfernen").performClick()
        waitFor("Karte hinzufügen")
        text("Geschenk").assertDoesNotExist()
        compose.activityRule.scenario.recreate()
        text("Geschenk").assertDoesNotExist()
    }

    @Test
    fun balanceFromTheIssuersPage() {
        openWallet()
        addCard(seeded, "Geschenk")
        text("Geschenk").performClick()
        // Opening a card starts its balance lookup at once.
        text("Saldo wird abgefragt …").assertExists()
        val page = shadowOf(webView())
        assertEquals("https://shop.boncard.ch/gilde/balance", page.lastLoadedUrl)
        compose.mainClock.advanceTimeBy(600)
        compose.waitUntil(5_000) { page.lastEvaluatedJavascriptCallback != null }
        page.lastEvaluatedJavascriptCallback.onReceiveValue(JSONObject.quote("""{"number":"$seeded","balance":"42.50","validity":"31.12.2028","status":"aktiv"}"""))
        compose.mainClock.advanceTimeBy(600)
        // The balance is prefixed with CHF, and validity and status are joined by " · ".
        text("CHF 42.50").assertExists()
        text("Gültig bis: 31.12.2028 · aktiv").assertExists()
        // A main-frame GET for the loaded page, to hand to the client's HTTP-error callback.
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(page.lastLoadedUrl)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // A 503 on the page gives a message naming the code, while the balance already shown
        // stays.
        page.webViewClient.onReceivedHttpError(webView(), request, WebResourceResponse("text/html", "utf-8", 503, "Busy", null, null))
        compose.waitForIdle()
        text("Die Boncard-Seite antwortet gerade nicht (503).").assertExists()
        text("CHF 42.50").assertExists()
    }

    @Test
    fun historyUnlockPagingAndRestaurant() {
        unlockHistory()
        // The status column is a JSON string element, so toString() keeps its quotes.
        compose.waitUntil(10_000) { backend.backend.rows("boncard_unlocks").any { it["status"].toString() == "\"verified\"" } }
        // History arrives ten at a time: 10, 20, then 25 entries counted by "−CHF". The more
        // button is pressed only below 25 and is gone after the last page.
        for (shown in listOf(10, 20, 25)) {
            compose.waitUntil(10_000) { count("−CHF") == shown }
            if (shown < 25) text("Weitere Einlösungen").performScrollTo().performClick()
        }
        text("Weitere Einlösungen").assertDoesNotExist()
        // A redemption's restaurant opens its detail, recognised by its categories.
        compose.onAllNodes(hasText("Seehus am Quai"))[0].performScrollTo().performClick()
        text("Fisch · Saisonal").assertExists()
    }

    @Test
    fun aUserChangeDuringAHistoryLoadDropsItsResult() {
        unlockHistory()
        compose.waitUntil(10_000) { count("−CHF") == 10 }
        val vm = ViewModelProvider(compose.activity)[GildeModel::class.java]
        // A second user signed in at the backend directly, outside the app.
        val other = backend.backend.session("gast@example.ch", "signup")
        // The stand-in answers nothing while its lock is held: the next page is still loading when the user changes.
        synchronized(backend.backend) {
            text("Weitere Einlösungen").performScrollTo().performClick()
            // Imports the other session into the app's client while the page request is blocked,
            // so the user change lands before the response.
            runBlocking { vm.client!!.auth.importSession(other) }
            // Waits until GildeModel has switched users before the lock is released and the
            // pending response can arrive.
            compose.waitUntil(10_000) { vm.userId == other.user!!.id }
            compose.waitForIdle()
        }
        waitFor("Historie freischalten")
        // The late page is dropped and the history is locked again for the new user, with no
        // entries shown.
        assertEquals(0, count("−CHF"))
    }

    @Test
    fun scanPayloadRules() {
        val link = "https://shop.boncard.ch/gilde/balance"
        // Digits with spaces or dashes become the plain 16-digit number, while 14 digits fail.
        // Only the two listed hosts with this exact path are accepted; an upper-case scheme is
        // rewritten to https. A user part, a port, a longer path, another scheme, a second line or
        // an overlong query each fail. A card parameter gives its number, and it fails when
        // another parameter names a different one.
        val cases = mapOf(
            " 6280-4912 3456 7890 " to CardScanPayload.Number(seeded),
            "62804912345678" to null,
            link to CardScanPayload.BalanceLink(link),
            "HTTP://shop.boncard.ch/gilde/balance" to CardScanPayload.BalanceLink("https://shop.boncard.ch/gilde/balance"),
            "https://www.boncard-payment-services.ch/Saldo/DefaultSaldo.aspx" to
                CardScanPayload.BalanceLink("https://www.boncard-payment-services.ch/Saldo/DefaultSaldo.aspx"),
            "$link?card=6280%204912%203456%207890&x=6280491234567890" to CardScanPayload.Number(seeded),
            "$link?card=6280491234567890&b=1111222233334444" to null,
            "$link?flag&lang=de" to CardScanPayload.BalanceLink("$link?flag&lang=de"),
            "https://shop.boncard.ch.evil.ch/gilde/balance" to null,
            "https://shop.boncard.ch/gilde/balance/x" to null,
            "https://a@shop.boncard.ch/gilde/balance" to null,
            "https://shop.boncard.ch:8443/gilde/balance" to null,
            "ftp://shop.boncard.ch/gilde/balance" to null,
            "$link\n6280491234567890" to null,
            "$link?x=" + "a".repeat(2048) to null,
            "kein Link" to null,
        )
        // Passing raw as the message names the failing input.
        cases.forEach { (raw, expected) -> assertEquals(raw, expected, parseCardScanPayload(raw)) }
    }
}
