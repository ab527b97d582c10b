/*
 * Serializable record of an inquiry: the user_id, a subject and its message text.
 */
package ch.gilde.app

import kotlinx.serialization.Serializable

@Serializable
data class NewInquiry(
    val user_id: String,
    val subject: String,
    val message: String
)
