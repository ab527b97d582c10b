package ch.gilde.app

/** Ergebnis eines Karten-Scans — Kartennummer ODER Balance-URL. */
sealed interface CardScanPayload {
    /**
     * Sealed, so exhaustive `when` branches must change whenever a new variant is added.
     */
    data class Number(val number: String) : CardScanPayload
    data class BalanceLink(val url: String) : CardScanPayload
}
