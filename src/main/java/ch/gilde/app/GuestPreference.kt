/*
 * Serializable record of one user's push and newsletter opt-in choices.
 */
package ch.gilde.app

import kotlinx.serialization.Serializable

@Serializable
internal data class GuestPreference(
    val user_id: String,
    val push_opt_in: Boolean,
    val newsletter_opt_in: Boolean,
)
