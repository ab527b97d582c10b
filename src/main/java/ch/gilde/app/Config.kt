/*
 * Serializable settings whose fields all have defaults, so decoding tolerates any missing key.
 */
package ch.gilde.app

import kotlinx.serialization.Serializable

@Serializable
data class Config(
    val supabaseUrl: String = "",
    val supabasePublishableKey: String = "",
    val providers: List<String> = emptyList(),
)
