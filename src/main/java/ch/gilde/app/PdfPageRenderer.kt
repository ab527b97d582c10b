/*
 * Renders one page of a shared PdfRenderer into a white bitmap at twice the page's size. The
 * renderer stays locked while the page is open and drawn.
 */
package ch.gilde.app

import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer

class PdfPageRenderer(
    private val renderer: PdfRenderer,
    private val safePage: Int,
) {
    suspend fun render(): Bitmap =
        synchronized(renderer) {
            // The lock and use, which closes the page, keep only one page open per renderer even
            // with concurrent calls. For example, a 595 by 842 page gives a 1190 by 1684 bitmap.
            renderer.openPage(safePage).use { page ->
                Bitmap.createBitmap(
                    page.width * 2,
                    page.height * 2,
                    Bitmap.Config.ARGB_8888,
                ).also { bitmap ->
                    bitmap.eraseColor(android.graphics.Color.WHITE)
                    // With null clip and transform the page fills the whole bitmap, over the white
                    // erased before.
                    page.render(
                        bitmap,
                        null,
                        null,
                        PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY,
                    )
                }
            }
        }
}
