/*
 * Serializable record of one user's visited flag and note for a restaurant.
 */
package ch.gilde.app

import kotlinx.serialization.Serializable

/**
 * Serialized keys are the snake_case property names as written.
 */
@Serializable
data class Memory(
    val user_id: String,
    val restaurant_id: Long,
    val visited: Boolean,
    val note: String
)
