// Stand-in for the Play-services code scanner, a camera device and service this host lacks: the
// scan always fails, as on a device without the scanner module.
package com.google.mlkit.vision.codescanner

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.common.Barcode

class GmsBarcodeScannerOptions private constructor() {
    class Builder {
        fun setBarcodeFormats(format: Int, vararg more: Int) = this
        fun enableAutoZoom() = this
        fun build() = GmsBarcodeScannerOptions()
    }
}

class GmsBarcodeScanner internal constructor() {
    fun startScan(): Task<Barcode> = Tasks.forException(IllegalStateException("No code scanner is available on this device."))
}

object GmsBarcodeScanning {
    @JvmStatic
    fun getClient(context: Context, options: GmsBarcodeScannerOptions) = GmsBarcodeScanner()
}
