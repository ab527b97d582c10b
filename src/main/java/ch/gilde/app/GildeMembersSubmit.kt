/*
 * Submits a member's proposed correction for one selected field to the server function, then, on
 * success, clears the form, sets a German confirmation notice and reloads the access and
 * correction state, while busy marks the request in flight.
 */
package ch.gilde.app

import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.rpc

private suspend fun submitCorrection(
    vm: GildeModel,
    busy: androidx.compose.runtime.MutableState<Boolean>,
    selectedField: androidx.compose.runtime.MutableState<String>,
    proposed: androidx.compose.runtime.MutableState<String>,
    note: androidx.compose.runtime.MutableState<String>,
    notice: androidx.compose.runtime.MutableState<String>,
    access: androidx.compose.runtime.MutableState<MemberAccess?>,
    corrections: androidx.compose.runtime.MutableState<List<MemberCorrection>>,
    checking: androidx.compose.runtime.MutableState<Boolean>,
) {
    // Without a client it returns before any state changes, so busy is never set.
    val client = vm.client ?: return
    busy.value = true
    // Only the RPC call is guarded; a failing reload afterwards is not reported as a failed save.
    runCatching {
        // The proposed value and note are trimmed before sending; the field key is sent unchanged.
        client.postgrest.rpc(
            "fairgate_submit_correction",
            mapOf(
                "p_field" to selectedField.value,
                "p_proposed_value" to proposed.value.trim(),
                "p_note" to note.value.trim(),
            ),
        )
    }.onSuccess {
        // Inputs are cleared only on success, so a failed attempt keeps what the member typed.
        proposed.value = ""
        note.value = ""
        notice.value = "Deine Änderung ist gespeichert und wird von der Geschäftsstelle geprüft."
        load(vm, access, corrections, checking, notice)
    }.onFailure {
        notice.value = "Die Änderung konnte nicht gespeichert werden. Für diese Angabe ist möglicherweise schon ein Vorschlag offen."
    }
    // Reset after either branch, once the call and, on success, the reload have finished.
    busy.value = false
}
