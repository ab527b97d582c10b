package ch.gilde.app

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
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
    /** The day in Zurich time; a created_at that is no ISO-8601 instant shows its first ten characters. */
    fun displayDate(): String = runCatching {
        DateTimeFormatter.ofPattern("dd.MM.yyyy").withZone(ZoneId.of("Europe/Zurich")).format(Instant.parse(created_at))
    }.getOrElse { created_at.take(10) }
}
