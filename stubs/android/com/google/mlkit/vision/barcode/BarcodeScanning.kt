// Stand-in for ML Kit's on-device barcode scanning, whose native library can't load here. It hands
// the decoding on to zxing: every QR code in the picture is found, as ML Kit does.
package com.google.mlkit.vision.barcode

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.NotFoundException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.google.zxing.multi.GenericMultipleBarcodeReader

/**
 * Unlike ML Kit, only QR codes are ever decoded, through zxing, and process returns a Task already
 * finished on the calling thread; a format mask without QR gives an empty list.
 */
class BarcodeScannerOptions private constructor(val formats: Int) {
    class Builder {
        private var formats = 0
        fun setBarcodeFormats(format: Int, vararg more: Int) = apply { formats = more.fold(format) { a, b -> a or b } }
        fun build() = BarcodeScannerOptions(formats)
    }
}

class BarcodeScanner internal constructor(private val options: BarcodeScannerOptions) {
    fun process(image: InputImage): Task<List<Barcode>> = try {
        Tasks.forResult(decode(image))
    } catch (e: Exception) {
        Tasks.forException(e)
    }

    private fun decode(image: InputImage): List<Barcode> {
        if (options.formats != 0 && options.formats and Barcode.FORMAT_QR_CODE == 0) return emptyList()
        val bitmap = image.bitmap
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val binary = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))
        return try {
            GenericMultipleBarcodeReader(QRCodeReader())
                .decodeMultiple(binary, mapOf(DecodeHintType.TRY_HARDER to true))
                .map { Barcode(it.text) }
        } catch (_: NotFoundException) {
            emptyList()
        }
    }

    fun close() {}
}

object BarcodeScanning {
    @JvmStatic
    fun getClient(options: BarcodeScannerOptions) = BarcodeScanner(options)
}
