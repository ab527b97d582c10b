package ch.gilde.app

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.from
import kotlinx.serialization.encodeToString
import java.io.File

/**
 * Replaces restaurants only when the query succeeds with a non-empty list; an empty result changes
 * nothing and sets no message.
 */
suspend fun GildeModel.refreshCatalog(client: SupabaseClient) {
    runCatching {
        client.from("guest_restaurants")
            .select()
            .decodeList<Restaurant>()
    }.onSuccess { list ->
        if (list.isEmpty()) return@onSuccess
        restaurants = list
        live = true
        // Cache the live catalog locally; a failed write is ignored
        runCatching {
            File(getApplication<android.app.Application>().filesDir, "catalog.json").writeText(json.encodeToString(list))
        }
    }.onFailure {
        // Any query or decode failure ends here, leaving restaurants and live as they were.
        message = "Live-Katalog nicht erreichbar. Der gespeicherte Bestand bleibt verfügbar."
    }
}
