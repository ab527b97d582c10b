/*
 * Inserts one shop order request for a content item into gilde_shop_requests and reports the
 * outcome as a German notice. submitGildeShopRequest writes to the caller's Compose state, while
 * sendOrder wraps plain values in temporary state and reads the notice back.
 */
package ch.gilde.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import io.github.jan.supabase.postgrest.from

internal suspend fun submitGildeShopRequest(
    vm: GildeModel,
    busy: MutableState<Boolean>,
    item: GildeContentItem,
    quantity: MutableIntState,
    note: MutableState<String>,
    notice: MutableState<String>,
) {
    // Without a client or user id it returns early, leaving busy and notice unchanged.
    val client = vm.client ?: return
    val userId = vm.userId ?: return
    busy.value = true
    // runCatching turns an insert failure into the failure notice instead of throwing.
    runCatching {
        client
            .from("gilde_shop_requests")
            .insert(
                listOf(
                    GildeShopRequest(
                        user_id = userId,
                        product_id = item.id,
                        quantity = quantity.intValue,
                        note = note.value,
                    ),
                ),
            )
    }.onSuccess {
        // The note is cleared only on success, so a failed request keeps the typed text.
        note.value = ""
        notice.value = "Deine Bestellanfrage wurde gesendet. Die Geschäftsstelle meldet sich bei dir."
    }.onFailure { notice.value = "Die Anfrage konnte nicht gesendet werden. Bitte erneut versuchen." }
    busy.value = false
}

/** Sends the order request of GildeContentDetail and returns the notice to show. */
internal suspend fun sendOrder(vm: GildeModel, note: String, item: GildeContentItem, quantity: Int): String? {
    val notice = mutableStateOf("")
    submitGildeShopRequest(vm, mutableStateOf(false), item, mutableIntStateOf(quantity), mutableStateOf(note), notice)
    // An empty notice means the early return happened, so null is returned.
    return notice.value.ifEmpty { null }
}
