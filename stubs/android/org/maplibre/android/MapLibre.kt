// Stand-in for MapLibre, a native map renderer that can't load here: only what the app calls.
package org.maplibre.android

import android.content.Context

class MapLibre private constructor(val context: Context) {
    companion object {
        private var instance: MapLibre? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): MapLibre =
            instance ?: MapLibre(context.applicationContext).also { instance = it }
    }
}
