package ch.gilde.app

import androidx.compose.runtime.MutableState
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.rpc
import io.ktor.http.ContentType
import io.ktor.http.content.TextContent

internal suspend fun requestCardActivation(
    client: SupabaseClient,
    card: GiftCard,
    cvc: MutableState<String>,
    status: MutableState<String>,
    issue: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    runCatching { client.postgrest.rpc("boncard_request_card_history", CardHistoryRequest(card.id, card.number, cvc.value)).decodeAs<CardHistoryStatus>() }
        .onSuccess {
            status.value = it.status
            // Clear any earlier failure message.
            issue.value = null
        }
        .onFailure { issue.value = "Die Freischaltung konnte nicht angefragt werden. Bitte später erneut versuchen." }
    // Runs whether the call succeeded or failed, so the CVC is always wiped and busy is always
    // released.
    cvc.value = ""
    busy.value = false
}

/**
 * The JSON body of the boncard-verify-card function: the same fields as the rpc request. Sent as
 * JSON text content, the form the functions client passes on unchanged.
 */
internal fun SupabaseClient.boncardVerifyPayload(card: GiftCard, cvc: String): TextContent =
    TextContent(json.encodeToString(CardHistoryRequest(card.id, card.number, cvc)), ContentType.Application.Json)
