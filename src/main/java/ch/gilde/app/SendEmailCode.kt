package ch.gilde.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.providers.builtin.OTP

/** Sends a one-time code to the normalized email address. */
private suspend fun sendEmailCode(
    model: GildeModel,
    email: MutableState<String>,
    busy: MutableState<Boolean>,
    sent: MutableState<Boolean>,
    notice: MutableState<String>,
) {
    // Without a client this returns before touching busy, so the form stays idle and shows no
    // notice.
    val client = model.client ?: return
    // Trimmed and lowercased, so casing or stray spaces never yield a different address.
    val normalized = email.value.trim().lowercase()
    if (!normalized.contains("@")) return
    busy.value = true
    val result = runCatching { client.auth.signInWith(OTP) { this.email = normalized } }
    if (result.isSuccess) {
        // The normalized form is written back, so verification later uses exactly the address the
        // code went to.
        email.value = normalized
        sent.value = true
        notice.value = "Prüfe dein Postfach. Dein Code ist nur kurz gültig."
    }
    if (result.exceptionOrNull() != null) {
        notice.value = "Der Code konnte nicht gesendet werden. Bitte später erneut versuchen."
    }
    busy.value = false
}

/** Sends the code for GildeEmailLogin; throws with the notice when it was not sent. */
internal suspend fun GildeModel.requestEmailCode(address: String) {
    val sent = mutableStateOf(false)
    val notice = mutableStateOf("")
    sendEmailCode(this, mutableStateOf(address), mutableStateOf(false), sent, notice)
    // Without a client nothing was sent and no notice is set: the message stays null, so the form
    // shows nothing.
    if (!sent.value) throw IllegalStateException(notice.value.ifEmpty { null })
}
