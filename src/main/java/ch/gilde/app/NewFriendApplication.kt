package ch.gilde.app

import kotlinx.serialization.Serializable

/**
 * Datenklasse, die einem neuen Freundantrag entspricht.
 */
@Serializable
internal data class NewFriendApplication(
    val user_id: String,
    val first_name: String,
    val last_name: String,
    val postal_code: String,
    val city: String,
    val message: String,
)
