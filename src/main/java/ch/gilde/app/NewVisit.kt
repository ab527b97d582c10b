/*
 * Carries one restaurant visit, with its date as text, two integer ratings and a note, as a
 * kotlinx-serializable record whose snake_case property names become the keys.
 */
package ch.gilde.app

import kotlinx.serialization.Serializable

@Serializable
internal data class NewVisit(
    val user_id: String,
    val restaurant_id: Long,
    val visited_on: String,
    val food_rating: Int,
    val hospitality_rating: Int,
    val note: String
)
