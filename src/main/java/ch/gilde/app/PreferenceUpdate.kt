/*
 * Carries one user's push and newsletter opt-in flags, each with a nullable opt-in time as text,
 * as a kotlinx-serializable record keyed by its snake_case property names.
 */
package ch.gilde.app

import kotlinx.serialization.Serializable

@Serializable
internal data class PreferenceUpdate(
    val user_id: String,
    val push_opt_in: Boolean,
    val newsletter_opt_in: Boolean,
    val push_opted_in_at: String?,
    val newsletter_opted_in_at: String?
)
