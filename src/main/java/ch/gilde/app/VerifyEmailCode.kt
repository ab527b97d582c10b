package ch.gilde.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import io.github.jan.supabase.auth.OtpType
import io.github.jan.supabase.auth.auth

/** Verifies the entered code for either passwordless login or sign-up flow. */
private suspend fun verifyEmailCode(
    model: GildeModel,
    busy: MutableState<Boolean>,
    email: MutableState<String>,
    code: MutableState<String>,
    onBack: () -> Unit,
    notice: MutableState<String>,
) {
    val client = model.client ?: return
    busy.value = true
    val result = runCatching {
        // A code from a sign-in is checked as EMAIL first; if that throws, it is retried as
        // SIGNUP. The outer runCatching keeps the second failure.
        runCatching { client.auth.verifyEmailOtp(OtpType.Email.EMAIL, email.value, code.value) }
            .getOrElse { client.auth.verifyEmailOtp(OtpType.Email.SIGNUP, email.value, code.value) }
    }
    // Only a success leaves the screen; any failure stays here with the notice.
    if (result.isSuccess) onBack()
    if (result.exceptionOrNull() != null) {
        notice.value = "Der Code ist ungültig oder abgelaufen. Bitte fordere einen neuen an."
    }
    busy.value = false
}

/** Signs in with the code for GildeEmailLogin; throws with the notice when it was refused. */
internal suspend fun GildeModel.verifyEmailCode(address: String, token: String) {
    var verified = false
    val notice = mutableStateOf("")
    // The code went to the normalized address, so it is verified for that address.
    val email = mutableStateOf(address.trim().lowercase())
    verifyEmailCode(this, mutableStateOf(false), email, mutableStateOf(token), { verified = true }, notice)
    if (!verified) throw IllegalStateException(notice.value.ifEmpty { null })
}
