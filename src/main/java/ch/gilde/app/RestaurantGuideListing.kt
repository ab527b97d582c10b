/*
 * Serializable guide listing: edition, page number, pdf string and the spaces it lists.
 */
package ch.gilde.app

import kotlinx.serialization.Serializable

@Serializable
data class RestaurantGuideListing(
    val edition: String,
    val page: Int,
    val pdf: String,
    val spaces: List<RestaurantSpace>,
)
