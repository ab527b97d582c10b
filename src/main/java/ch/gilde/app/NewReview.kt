/*
 * Serializable review record tying a user_id to a restaurant_id, with an integer rating and body
 * text.
 */
package ch.gilde.app

import kotlinx.serialization.Serializable

@Serializable
data class NewReview(
    val user_id: String,
    val restaurant_id: Long,
    val rating: Int,
    val body: String
)
