package ch.gilde.app

import kotlinx.serialization.Serializable

/**
 * Consent timestamps may be null; property names are also the serialized keys.
 */
@Serializable
private data class PreferenceUpdate(
    val user_id: String,
    val push_opt_in: Boolean,
    val newsletter_opt_in: Boolean,
    val push_consent_at: String?,
    val newsletter_consent_at: String?
)
