/*
 * Serializable user-restaurant pairing; decoding needs both fields, since neither has a default.
 */
package ch.gilde.app

import kotlinx.serialization.Serializable

@Serializable
data class Favorite(
    val user_id: String,
    val restaurant_id: Long,
)
