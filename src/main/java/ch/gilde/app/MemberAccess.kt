/*
 * Serialisable eligibility result with its source and an optional member profile.
 */
package ch.gilde.app

import kotlinx.serialization.Serializable

@Serializable
internal data class MemberAccess(
    val eligible: Boolean,
    val source: String,
    val profile: MemberProfile? = null,
)
