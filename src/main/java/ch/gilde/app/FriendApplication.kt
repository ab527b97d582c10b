package ch.gilde.app

import kotlinx.serialization.Serializable

/**
 * Visible only in this file; decoding requires status, having no default.
 */
@Serializable
private data class FriendApplication(val status: String)
