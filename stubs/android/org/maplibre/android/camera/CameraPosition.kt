// Stand-in for MapLibre's CameraPosition: a target and a zoom level.
package org.maplibre.android.camera

import org.maplibre.android.geometry.LatLng

data class CameraPosition(val target: LatLng?, val zoom: Double) {
    class Builder {
        private var target: LatLng? = null
        private var zoom = 0.0
        fun target(target: LatLng) = apply { this.target = target }
        fun zoom(zoom: Double) = apply { this.zoom = zoom }
        fun build() = CameraPosition(target, zoom)
    }
}
