/*
 * Starts an OAuth sign-in with the Supabase auth client for the "azure", "apple" or "google" key,
 * and sets the model's message if starting fails.
 */
package ch.gilde.app

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.providers.Apple
import io.github.jan.supabase.auth.providers.Azure
import io.github.jan.supabase.auth.providers.Google

internal suspend fun GildeModel.startLogin(provider: String, client: SupabaseClient) {
    runCatching {
        // Any other provider string matches no branch, so nothing happens and no message is set.
        when (provider) {
            "azure" -> client.auth.signInWith(Azure) { scopes.add("email") }
            "apple" -> client.auth.signInWith(Apple)
            "google" -> client.auth.signInWith(Google)
        }
    }.onFailure { message = "Anmeldung konnte nicht gestartet werden." }
}
