package ch.gilde.app

import kotlinx.serialization.Serializable

/** A data correction the member has submitted. */
@Serializable
data class MemberCorrection(
    val id: String,
    val field: String,
    val proposedValue: String,
    val note: String,
    val status: String,
    val createdAt: String,
)
