package ch.gilde.app

import java.text.NumberFormat
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Currency
import java.util.Locale
import kotlinx.serialization.Serializable

/**
 * Ein Eintrag im Karten-Verlauf.
 */
@Serializable
data class CardHistoryEntry(
    val id: String,
    val occurred_at: String,
    val amount_cents: Long,
    val restaurant: String,
    val restaurant_id: Long?,
) {
    /**
     * Formats the date in Zurich time; if occurred_at is not an ISO-8601 instant, its first ten
     * characters are shown instead.
     */
    val dateLabel: String
        get() = zurichDay(occurred_at)

    val amountLabel: String
        get() {
            val nf = NumberFormat.getCurrencyInstance(Locale.forLanguageTag("de-CH"))
            nf.currency = Currency.getInstance("CHF")
            // Converts cents to francs, e.g. 1250 becomes 12.5 before CHF formatting.
            return nf.format(amount_cents / 100.0)
        }
}

/** The day of an ISO-8601 instant in Zurich time; any other text gives its first ten characters. */
internal fun zurichDay(instant: String): String = runCatching {
    DateTimeFormatter.ofPattern("dd.MM.yyyy")
        .withZone(ZoneId.of("Europe/Zurich"))
        .format(Instant.parse(instant))
}.getOrElse { instant.take(10) }
