// Stand-in for MapLibre's MapView. It renders no map: a plain panel with the lifecycle calls and
// the MapLibreMap (camera and style) that the app's map code uses.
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

    fun setStyle(uri: String) {}
}

class MapView(context: Context) : FrameLayout(context) {
    private val map = MapLibreMap()

    init {
        setBackgroundColor(Color.rgb(214, 226, 224))
    }

    fun getMapAsync(callback: OnMapReadyCallback) {
        post { callback.onMapReady(map) }
    }

    fun onCreate(savedInstanceState: Bundle?) {}
    fun onStart() {}
    fun onResume() {}
    fun onPause() {}
    fun onStop() {}
    fun onDestroy() {}
}
