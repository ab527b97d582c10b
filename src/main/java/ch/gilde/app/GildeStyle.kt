package ch.gilde.app

import android.util.Log
import androidx.compose.ui.graphics.Color
import kotlinx.serialization.json.Json

/** The one Json instance for assets, caches and payloads; unknown keys are skipped, defaults kept. */
val json = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
}

val gildeBlue = Color(0xFF0B3D4F)
val gildeGold = Color(0xFFB8902A)
val gildeInk = Color(0xFF1E2629)
val gildeMuted = Color(0xFF5F6B70)
val gildeGlass = Color(0xFFEDF1F0)
val gildeBackground = Color(0xFFF8F6F1)
val gildePanel = Color(0xFFE2EAEA)
val gildeOrange = Color(0xFFC4522B)

internal fun log(message: String, error: Throwable) {
    Log.w("Gilde", message, error)
}
