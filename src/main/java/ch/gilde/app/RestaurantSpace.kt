/*
 * Serializable named space; seats decodes as null when the input omits it.
 */
package ch.gilde.app

import kotlinx.serialization.Serializable

@Serializable
data class RestaurantSpace(
    val name: String,
    val seats: Int? = null,
)
