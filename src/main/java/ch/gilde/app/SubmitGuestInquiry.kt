/*
 * Inserts one guest inquiry row with trimmed text through the Supabase client, and reports the
 * outcome through the caller's busy, form and notice states.
 */
package ch.gilde.app

import androidx.compose.runtime.MutableState
import io.github.jan.supabase.postgrest.from

/**
 * Writes the guest inquiry as its own row in the `guest_inquiries` table.
 */
internal suspend fun submitGuestInquiry(
    vm: GildeModel,
    busy: MutableState<Boolean>,
    subject: MutableState<String>,
    message: MutableState<String>,
    notice: MutableState<String>,
) {
    // Without a client or user id, it returns before busy is set and changes no state.
    val client = vm.client ?: return
    val userId = vm.userId ?: return
    busy.value = true
    runCatching {
        client.from("guest_inquiries").insert(
            listOf(
                NewInquiry(
                    userId,
                    subject.value.trim(),
                    message.value.trim(),
                )
            )
        )
    }.onSuccess {
        // Fields are cleared only on success, so a failed send keeps the typed text for a retry.
        subject.value = ""
        message.value = ""
        notice.value = "Deine Anfrage wurde gespeichert. Die Geschäftsstelle kann sie nun bearbeiten."
    }.onFailure {
        notice.value = "Deine Anfrage konnte nicht gesendet werden. Bitte erneut versuchen."
    }
    // Runs after either outcome.
    busy.value = false
}
