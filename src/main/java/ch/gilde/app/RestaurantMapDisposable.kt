/*
 * Shuts down a map view when its Compose effect leaves composition. It detaches the lifecycle
 * observer first, then takes the view through pause, stop and destroy in that order.
 */
package ch.gilde.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import org.maplibre.android.maps.MapView

class RestaurantMapDisposable(private val lifecycle: Lifecycle, private val observer: LifecycleEventObserver, private val view: MapView) : DisposableEffectResult {
    override fun dispose() {
        // Removing the observer first means no further lifecycle events reach it while the view is
        // being torn down.
        lifecycle.removeObserver(observer)
        view.onPause()
        view.onStop()
        view.onDestroy()
    }
}
