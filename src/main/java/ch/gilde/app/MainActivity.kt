/*
 * Hosts the Compose UI for GildeModel after setting transparent system bars and initialising
 * MapLibre. Login deep links reach handleLoginCallback from a LaunchedEffect for the launching
 * intent and from onNewIntent through the captured model. That method filters the links and passes
 * them to the Supabase client.
 */
package ch.gilde.app

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.LaunchedEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import io.github.jan.supabase.auth.handleDeeplinks
import org.maplibre.android.MapLibre

class MainActivity : ComponentActivity() {
    /**
     * Set during composition and null until then, so onNewIntent skips the login callback if it
     * arrives before the first composition.
     */
    private var model: GildeModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge(
            SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT),
            SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT)
        )
        MapLibre.getInstance(this)
        setContent {
            val vm: GildeModel = viewModel()
            model = vm
            LaunchedEffect(Unit) { handleLoginCallback(intent, vm) }
            GildeUI(vm)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the activity's intent so later reads of intent see this deep link.
        setIntent(intent)
        model?.let { handleLoginCallback(intent, it) }
    }

    private fun handleLoginCallback(intent: Intent, vm: GildeModel) {
        val uri = intent.data ?: return
        // Any other link, with a different scheme or host, is ignored.
        if (uri.scheme != "ch.gilde.app.staging" || uri.host != "login-callback") return

        if (uri.getQueryParameter("error") != null) {
            vm.message = "Anmeldung wurde abgebrochen oder konnte nicht abgeschlossen werden."
            return
        }

        vm.client?.handleDeeplinks(
            intent = intent,
            onError = {
                runOnUiThread {
                    vm.message = "Anmeldung konnte nicht abgeschlossen werden. Bitte erneut versuchen."
                }
            }
        )
    }
}
