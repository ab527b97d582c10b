/*
 * Serializable description of a guide edition, whose display size is derived from its byte count.
 */
package ch.gilde.app

import kotlinx.serialization.Serializable

@Serializable
data class GuideDocument(
    val edition: String,
    val title: String,
    val url: String,
    val sizeBytes: Long,
    val current: Boolean,
    val kind: String = "guide",
    val bundledFile: String? = null,
) {
    /**
     * Decimal megabytes are truncated, with a floor of one, so 2_600_000 bytes shows "2 MB" and
     * 400_000 shows "1 MB".
     */
    val fileSize: String
        get() = "${(sizeBytes / 1_000_000.0).toInt().coerceAtLeast(1)} MB"
}
