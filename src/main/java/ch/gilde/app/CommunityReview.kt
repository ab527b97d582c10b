package ch.gilde.app

import kotlinx.serialization.Serializable

/** A community review as guest_reviews lists it. */
@Serializable
data class CommunityReview(
    val id: Long,
    val restaurant_id: Long,
    val rating: Int,
    val body: String,
    val status: String,
    val created_at: String,
) {
    /** The day in Zurich time, as the card history shows its dates. */
    fun displayDate(): String = zurichDay(created_at)
}
