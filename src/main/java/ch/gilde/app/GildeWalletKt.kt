package ch.gilde.app

import android.webkit.WebSettings
import android.webkit.WebView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.delay
import org.json.JSONTokener

private const val BONCARD_BALANCE_URL = "https://shop.boncard.ch/gilde/balance"

@Composable
private fun BoncardSurface(
    number: String?,
    url: String = BONCARD_BALANCE_URL,
    onResult: (CardBalance) -> Unit,
    onFailure: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val webViewState = remember { mutableStateOf<WebView?>(null) }
    val currentOnBalance by rememberUpdatedState(onResult)
    val currentOnUnavailable by rememberUpdatedState(onFailure)
    val readerScript = remember {
        context.assets.open("boncard-read.js").bufferedReader().readText()
    }
    val fillScript = remember(number) {
        number?.let {
            context.assets.open("boncard-fill.js").bufferedReader().readText().replace("__CARD_NUMBER__", it)
        }
    }
    val webView = webViewState.value

    LaunchedEffect(webView) {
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
                    activeWebView.evaluateJavascript(fillScript) { result -> if (active && result == "true") didFill = true }
                }
                activeWebView.evaluateJavascript(readerScript) { result ->
                    if (!active || emitted) return@evaluateJavascript
                    // evaluateJavascript hands back the script's result JSON-encoded, so a string
                    // arrives quoted; JSONTokener unwraps it, and any non-string result becomes
                    // null.
                    val balance = (runCatching { JSONTokener(result).nextValue() as? String }.getOrNull())
                        ?.let { runCatching { json.decodeFromString<CardBalance>(it) }.getOrNull() }
                    val digits = balance?.number?.filter { char -> char in '0'..'9' }
                    // Only a 16-digit card number that matches the requested one is accepted, so a
                    // balance for another card already on the page is never reported.
                    if (balance != null && digits?.length == 16 && (number == null || digits == number)) {
                        emitted = true
                        currentOnBalance(balance)
                    }
                }
                // The reader callback runs later, so a result it sets is seen here only on a
                // following round.
                if (emitted) return@LaunchedEffect
            }

            if (!emitted) currentOnUnavailable(
                "Noch kein bestätigter Saldo. Prüfe die Kartennummer oder verwende die Boncard-Felder.",
            )
        } finally {
            // Clearing this stops late callbacks from changing state or calling onResult once the
            // effect is cancelled.
            active = false
        }
    }

    AndroidView(
        modifier = modifier,
        factory = { viewContext ->
            WebView(viewContext).apply {
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                settings.allowFileAccess = false
                settings.allowContentAccess = false
                settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                settings.cacheMode = WebSettings.LOAD_NO_CACHE
                importantForAutofill = android.view.View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
                webViewClient = BoncardSurfaceWebViewClient { currentOnUnavailable(it) }
                loadUrl(url)
                // Setting the state recomposes and starts the polling effect for this view.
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
