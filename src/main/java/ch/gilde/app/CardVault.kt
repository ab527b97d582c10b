package ch.gilde.app

import android.content.Context
import java.io.File

/** The gift cards kept on this device, as JSON in the app's private files. */
class CardVault(context: Context) {
    private val file = File(context.filesDir, "gift-cards.json")

    /** An empty list until a card was saved; a damaged file throws. */
    fun load(): List<GiftCard> =
        if (file.exists()) json.decodeFromString<List<GiftCard>>(file.readText()) else emptyList()

    /** Replaces the stored cards; the old file stays until the new one is complete. */
    fun save(cards: List<GiftCard>) {
        val next = File(file.parentFile, file.name + ".new")
        next.writeText(json.encodeToString(cards))
        if (!next.renameTo(file)) error("Cannot store cards")
    }
}
