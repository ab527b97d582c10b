/*
 * Closes the given PdfRenderer when a Compose disposable effect ends, and does nothing when it is
 * null.
 */
package ch.gilde.app

import android.graphics.pdf.PdfRenderer
import androidx.compose.runtime.DisposableEffectResult

class PdfRendererDisposable(
    private val renderer: PdfRenderer?,
) : DisposableEffectResult {
    override fun dispose() = renderer?.close() ?: Unit
}
