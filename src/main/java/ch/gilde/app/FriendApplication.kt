package ch.gilde.app

import kotlinx.serialization.Serializable

/**
 * Decoding requires status, having no default.
 */
@Serializable
internal data class FriendApplication(val status: String)
