/*
 * Holds one serialized content entry; image_url, external_url and price_chf become null when
 * missing from the input.
 */
package ch.gilde.app

import kotlinx.serialization.Serializable

@Serializable
data class GildeContentItem(
    val id: String,
    val kind: String,
    val title: String,
    val summary: String,
    val body: String,
    val image_url: String? = null,
    val external_url: String? = null,
    val price_chf: Double? = null,
)
