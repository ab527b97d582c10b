package ch.gilde.app

import kotlinx.serialization.Serializable

/** The member's data together with the time it was fetched. */
@Serializable
data class MemberProfile(
    val firstName: String,
    val lastName: String,
    val membership: String,
    val claimedAt: String,
    val fetchedAt: String,
)
