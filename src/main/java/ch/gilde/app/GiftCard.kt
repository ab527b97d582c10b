/*
 * Serializable gift card record whose id defaults to a fresh random UUID string.
 */
package ch.gilde.app

import java.util.UUID
import kotlinx.serialization.Serializable

@Serializable
data class GiftCard(
    val id: String = UUID.randomUUID().toString(),
    val number: String,
    val name: String,
)
