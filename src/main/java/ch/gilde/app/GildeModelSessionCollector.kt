/*
 * Reacts to each session status by clearing per-user cloud state when the signed-in account
 * changes, then loading that user's memories and favorites from Supabase tables. Both queries run
 * one after the other inside emit. Each result or error message is applied only while model.userId
 * still equals the id it was fetched for, so a late response for a previous account is dropped.
 */
package ch.gilde.app

import io.github.jan.supabase.auth.status.SessionStatus
import io.github.jan.supabase.postgrest.from
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

internal class GildeModelSessionCollector(
    private val model: GildeModel,
    private val scope: CoroutineScope
) : FlowCollector<SessionStatus> {
    override suspend fun emit(value: SessionStatus) {
        val authenticated = value as? SessionStatus.Authenticated
        val info = authenticated?.session?.user
        // Any status other than Authenticated gives a null id, so signing out clears the cached
        // sets and maps.
        if (model.userId != info?.id) {
            model.cloud = emptySet()
            model.pending = emptySet()
            model.cloudMemories = emptyMap()
            model.memoryPending = emptySet()
            // With no user there is nothing to load, so memories count as ready; a newly signed-in
            // user stays not ready until the query below succeeds.
            model.memoriesReady = info == null
        }
        model.userId = info?.id
        model.email = info?.email

        val id = model.userId
        val client = model.client
        if (id != null && client != null) {
            // Results are only applied if the signed-in user has not changed in the meantime
            runCatching {
                client.from(
                    "guest_memories",
                ).select {
                    filter {
                        eq("user_id", id)
                    }
                }.decodeList<Memory>()
            }.onSuccess {
                if (model.userId == id) {
                    // Rows are keyed by restaurant_id; if two rows share an id, the later row
                    // wins.
                    model.cloudMemories = it.associateBy { row -> row.restaurant_id }
                    model.memoriesReady = true
                }
            }.onFailure {
                if (model.userId == id) model.message =
                    "Deine Besuche und Notizen konnten nicht geladen werden."
            }
            runCatching {
                client.from(
                    "guest_favorites",
                ).select {
                    filter {
                        eq("user_id", id)
                    }
                }.decodeList<Favorite>()
            }.onSuccess {
                if (model.userId == id) model.cloud = it.map { row -> row.restaurant_id }.toSet()
            }.onFailure {
                // If the favorites query fails, the cloud set stays as it was, which after an
                // account change is the empty set assigned above.
                if (model.userId == id) model.message =
                    "Favoriten konnten nicht synchronisiert werden."
            }
        }
    }
}
