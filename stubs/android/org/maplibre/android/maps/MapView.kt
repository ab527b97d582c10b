// Stand-in for MapLibre's MapView. It renders no map: a plain panel that follows the lifecycle
// calls and hands out a MapLibreMap that keeps the camera and style it is given.
package org.maplibre.android.maps

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.widget.FrameLayout
import org.maplibre.android.camera.CameraPosition

fun interface OnMapReadyCallback {
    fun onMapReady(map: MapLibreMap)
}

class MapLibreMap internal constructor() {
    var cameraPosition: CameraPosition = CameraPosition(null, 0.0)
    var styleUri: String? = null
        private set

    fun setStyle(uri: String) {
        styleUri = uri
    }
}

class MapView(context: Context) : FrameLayout(context) {
    private val map = MapLibreMap()
    var state = "new"
        private set

    init {
        setBackgroundColor(Color.rgb(214, 226, 224))
    }

    fun getMapAsync(callback: OnMapReadyCallback) {
        post { callback.onMapReady(map) }
    }

    fun onCreate(savedInstanceState: Bundle?) { state = "created" }
    fun onStart() { state = "started" }
    fun onResume() { state = "resumed" }
    fun onPause() { state = "paused" }
    fun onStop() { state = "stopped" }
    fun onDestroy() { state = "destroyed" }
}
