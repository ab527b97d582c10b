/*
 * Serves as the cleanup result of a Compose disposable effect, setting the window's status and
 * navigation bars back to light appearance when that effect is disposed.
 */
package ch.gilde.app

import android.view.Window
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat

/** Restores light status and navigation bar appearance when disposed. */
internal class LightBarsDisposable(private val window: Window?) : DisposableEffectResult {
    override fun dispose() {
        // With no window there is nothing to restore, so the bars stay as they are.
        if (window == null) return
        val insets = WindowCompat.getInsetsController(window, window.decorView)
        insets.isAppearanceLightStatusBars = true
        insets.isAppearanceLightNavigationBars = true
    }
}
