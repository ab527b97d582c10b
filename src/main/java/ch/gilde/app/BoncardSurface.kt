/*
 * Shows a WebView with a Boncard balance page, fills in a card number with a bundled script and
 * polls a second script until the page yields a balance for that card, then reports it through
 * `onResult`, or through `onFailure` after a timeout or a failed page load. The WebView is created
 * in the `AndroidView` factory and stored in `webViewState`, which starts the polling effect.
 * Releasing the view clears that state and ends the effect. The remaining functions read or write
 * Compose state for the wallet screens, handle back and scan results, and report main-frame load
 * errors.
 */
package ch.gilde.app

import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebViewClient
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.delay
import org.json.JSONTokener

/**
 * Default page for `url`.
 */
private const val BONCARD_BALANCE_URL = "https://shop.boncard.ch/gilde/balance"

@Composable
internal fun BoncardSurface(
    number: String?,
    url: String = BONCARD_BALANCE_URL,
    onResult: (CardBalance) -> Unit,
    onFailure: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Written by the factory and cleared in `onRelease`, so the polling effect starts once a view
    // exists and stops when it goes away.
    val webViewState = remember { mutableStateOf<WebView?>(null) }
    // The polling effect outlives recompositions, so it calls these wrappers to reach the newest
    // callbacks without restarting.
    val currentOnBalance by rememberUpdatedState(onResult)
    val currentOnUnavailable by rememberUpdatedState(onFailure)
    // Read from assets once per composition; a missing asset throws here.
    val readerScript = remember {
        context.assets.open("boncard-read.js").bufferedReader().use { it.readText() }
    }
    // Rebuilt when `number` changes, with `__CARD_NUMBER__` replaced by the number verbatim; with
    // a null number there is no fill script and only reading happens.
    val fillScript = remember(number) {
        number?.let {
            context.assets.open("boncard-fill.js").bufferedReader().use { it.readText() }.replace("__CARD_NUMBER__", it)
        }
    }
    val webView = webViewState.value

    // Restarts for a new card number, so the page is filled with it and its balance is accepted.
    LaunchedEffect(webView, number) {
        // Null before the factory has run; the effect is keyed on `webView`, so it runs again once
        // the view is stored.
        val activeWebView = webView ?: return@LaunchedEffect
        var didFill = false
        var emitted = false
        // Script callbacks arriving after this effect has ended are ignored.
        var active = true

        try {
            // Poll the page every 500 ms: fill in the card number once, then try to read the balance.
            repeat(60) {
                delay(500)
                if (!didFill && fillScript != null) {
                    // The callback gets the script result as JSON text, so the string "true" means
                    // the script returned boolean true; after that, filling is not retried.
                    activeWebView.evaluateJavascript(fillScript) { result -> if (active && result == "true") didFill = true }
                }
                activeWebView.evaluateJavascript(readerScript) { result ->
                    if (!active || emitted) return@evaluateJavascript
                    // The result is a JSON-encoded value; `nextValue` unwraps a string literal to
                    // its content, and anything else, or undecodable JSON, becomes null so polling
                    // goes on.
                    val balance = (runCatching { JSONTokener(result).nextValue() as? String }.getOrNull())
                        ?.let { runCatching { json.decodeFromString<CardBalance>(it) }.getOrNull() }
                    // Keeps only digits, e.g. "1234 5678 9012 3456" becomes "1234567890123456" (16
                    // digits, accepted); with a given number, the digits must also equal it.
                    val digits = balance?.number?.filter { char -> char in '0'..'9' }
                    if (balance != null && digits?.length == 16 && (number == null || digits == number)) {
                        // Set before the callback so later results from the same effect are
                        // dropped.
                        emitted = true
                        currentOnBalance(balance)
                    }
                }
                // Results arrive asynchronously, so a match is usually seen here one round after
                // it was read.
                if (emitted) return@LaunchedEffect
            }

            // Reached only when all 60 rounds passed without an accepted balance.
            if (!emitted) currentOnUnavailable(
                "Noch kein bestätigter Saldo. Prüfe die Kartennummer oder verwende die Boncard-Felder.",
            )
        } finally {
            // Also runs when the effect is cancelled by a new number, a new view or leaving
            // composition, muting pending script callbacks.
            active = false
        }
    }

    AndroidView(
        modifier = modifier,
        factory = { viewContext ->
            WebView(viewContext).apply {
                // JavaScript is needed for both scripts; file and content access stay off, HTTP
                // resources are never mixed in, and the cache is skipped so each load fetches a
                // fresh balance.
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                settings.allowFileAccess = false
                settings.allowContentAccess = false
                settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                settings.cacheMode = WebSettings.LOAD_NO_CACHE
                // Keeps the system autofill out of this view and all its children.
                importantForAutofill = android.view.View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
                // A main-frame load error reaches the same failure callback, possibly in addition
                // to the later timeout message.
                webViewClient = BoncardSurfaceWebViewClient { currentOnUnavailable(it) }
                loadUrl(url)
                // Storing the view recomposes with a non-null `webView`, which starts the polling
                // effect.
                webViewState.value = this
            }
        },
        onRelease = { view ->
            if (webViewState.value === view) webViewState.value = null
            view.stopLoading()
            view.clearHistory()
            view.destroy()
        },
    )
}

// State setters and handler accessors used by the wallet composables.

private fun setGildeWalletText(target: MutableState<String?>, value: String?) {
    target.value = value
}

private fun setBoncardPanelBalance(target: MutableState<CardBalance?>, value: CardBalance?) {
    target.value = value
}

private fun setBoncardPanelText5(target: MutableState<String?>, value: String?) {
    target.value = value
}

private fun setBoncardPanelText8(target: MutableState<String?>, value: String?) {
    target.value = value
}

private fun setBoncardPanelIndex(target: MutableIntState, value: Int) {
    target.intValue = value
}

private fun setBoncardSurfaceView(target: MutableState<WebView?>, value: WebView?) {
    target.value = value
}

/**
 * Reads the `rememberUpdatedState` holder at call time, so the caller gets the latest lambda.
 */
private fun boncardSurfaceBalanceHandler(current: State<(CardBalance) -> Unit>): (CardBalance) -> Unit {
    return current.value
}

private fun boncardSurfaceTextHandler(current: State<(String) -> Unit>): (String) -> Unit {
    return current.value
}

/**
 * Error and dialog messages are plain nullable strings set through the same helper.
 */
internal fun setErrorMessage(target: MutableState<String?>, value: String?) = setGildeWalletText(target, value)

internal fun currentErrorMessage(state: State<String?>): String? = state.value

internal fun setDialogMessage(target: MutableState<String?>, value: String?) = setGildeWalletText(target, value)

internal fun dialogMessageOf(state: State<String?>): String? = state.value

internal fun setCardNumber(target: MutableState<String>, value: String) {
    target.value = value
}

internal fun setCardCode(target: MutableState<String>, value: String) {
    target.value = value
}

internal fun isAddSheetShown(state: State<Boolean>): Boolean = state.value

internal fun setAddSheetShown(target: MutableState<Boolean>, value: Boolean) {
    target.value = value
}

internal fun isDeleteDialogShown(state: State<Boolean>): Boolean = state.value

internal fun setDeleteDialogShown(target: MutableState<Boolean>, value: Boolean) {
    target.value = value
}

internal fun isRemoving(state: State<Boolean>): Boolean = state.value

internal fun setScanning(target: MutableState<Boolean>, value: Boolean) {
    target.value = value
}

internal fun giftsOf(state: State<List<GiftCard>>): List<GiftCard> = state.value

internal fun selectedCardOf(state: State<GiftCard?>): GiftCard? = state.value

internal fun selectCard(card: GiftCard, selected: MutableState<GiftCard?>) {
    selected.value = card
}

internal fun selectedRestaurantOf(state: State<Restaurant?>): Restaurant? = state.value

internal fun setSelectedRestaurant(target: MutableState<Restaurant?>, value: Restaurant?) {
    target.value = value
}

/** Back first closes an open card, then leaves the wallet. */
internal fun handleBack(onBack: () -> Unit, selected: MutableState<GiftCard?>) {
    // An open card is closed first, so `onBack` runs only when no card is selected.
    if (selected.value != null) {
        selected.value = null
    } else {
        onBack()
    }
}

/**
 * A scanned card number fills the input, a balance link opens the balance page, where the number
 * can be read.
 */
internal fun acceptScan(
    cardNumber: MutableState<String>,
    dialogMessage: MutableState<String?>,
    errorMessage: MutableState<String?>,
    payload: CardScanPayload?,
) {
    // A null payload is the unsupported-code case and becomes an error message; a balance link is
    // shown as dialog text.
    when (payload) {
        is CardScanPayload.Number -> setCardNumber(cardNumber, payload.number)
        is CardScanPayload.BalanceLink -> setDialogMessage(dialogMessage, payload.url)
        null -> setErrorMessage(
            errorMessage,
            "Kein unterst\u00fctzter Karten-QR-Code. Bitte die 16-stellige Nummer von der Kartenr\u00fcckseite eingeben.",
        )
    }
}

/** Reports a balance page that failed to load; errors of sub-resources are ignored. */
internal class BoncardSurfaceWebViewClient(private val onFailure: (String) -> Unit) : WebViewClient() {
    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        // Only main-frame errors count.
        if (request.isForMainFrame) onFailure("Die Boncard-Seite konnte nicht geladen werden. Bitte Verbindung prüfen.")
    }

    override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, response: WebResourceResponse) {
        // The HTTP status code, e.g. 503, is put into the message.
        if (request.isForMainFrame) onFailure("Die Boncard-Seite antwortet gerade nicht (${response.statusCode}).")
    }
}
