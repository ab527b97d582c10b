/*
 * Serializable record of a user, product, quantity and note; the property names are the serialized
 * keys.
 */
package ch.gilde.app

import kotlinx.serialization.Serializable

@Serializable
internal data class GildeShopRequest(
    val user_id: String,
    val product_id: String,
    val quantity: Int,
    val note: String,
)
