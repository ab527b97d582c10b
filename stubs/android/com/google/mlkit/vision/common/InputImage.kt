// Stand-in for ML Kit's InputImage (ML Kit's native decoder can't run here): only what the wallet calls.
package com.google.mlkit.vision.common

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.IOException

class InputImage private constructor(val bitmap: Bitmap) {
    companion object {
        /** Reads the picture behind [uri]; throws IOException when it can't be opened or decoded. */
        @JvmStatic
        fun fromFilePath(context: Context, uri: Uri): InputImage {
            val bitmap = context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
                ?: throw IOException("Cannot decode image $uri")
            return InputImage(bitmap)
        }
    }
}
