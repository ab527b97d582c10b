/*
 * Serializable wrapper holding a single status string under the key status.
 */
package ch.gilde.app

import kotlinx.serialization.Serializable

@Serializable
internal data class CardHistoryStatus(val status: String)
