/*
 * Shows a page in an embedded WebView under a top bar whose title follows what the page is
 * loading. The AndroidView factory builds the WebView once and stores it in webView so the shared
 * back action can check its history. Back returns to the previous page while one exists and calls
 * onClose otherwise. Both the system back gesture and the bar's back icon use that one action,
 * while the close icon always calls onClose directly.
 */
package ch.gilde.app

import android.graphics.Bitmap
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.viewinterop.AndroidView

/** A web page inside the app. Back goes back in the page's history, then closes the screen. */
@Composable
fun GildeWebScreen(url: String, onClose: () -> Unit, modifier: Modifier = Modifier) {
    // This is null until the factory has run, and until then back falls straight through to
    // onClose.
    var webView by remember { mutableStateOf<WebView?>(null) }
    // Keyed on url, so a new url resets the title to the address itself until a page reports its
    // own title.
    var title by remember(url) { mutableStateOf(url) }
    val back = {
        val view = webView
        if (view != null && view.canGoBack()) view.goBack() else onClose()
    }
    BackHandler(onBack = back)
    Column(modifier.fillMaxSize().background(gildeBackground).navigationBarsPadding()) {
        TopAppBar(
            title = { Text(title, maxLines = 1, overflow = TextOverflow.Ellipsis) },
            navigationIcon = { IconButton(onClick = back, content = GildeWebScreenLambdas.backIconLambda) },
            actions = { IconButton(onClick = onClose, content = GildeWebScreenLambdas.closeIconLambda) },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = gildeGlass),
        )
        AndroidView(
            factory = { context ->
                WebView(context).apply {
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    webViewClient = object : WebViewClient() {
                        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                            // Each navigation shows its address at once, so the bar does not keep
                            // the previous page's title while the next one loads.
                            title = url
                        }

                        override fun onPageFinished(view: WebView, url: String) {
                            // A missing or blank document title falls back to the loaded address.
                            title = view.title?.takeIf { it.isNotBlank() } ?: url
                        }
                    }
                    loadUrl(url)
                    webView = this
                }
            },
            onRelease = { it.destroy() },
            modifier = Modifier.weight(1f).fillMaxWidth(),
        )
    }
}
