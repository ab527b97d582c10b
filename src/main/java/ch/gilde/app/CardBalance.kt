/*
 * Holds one card's number, balance, validity and status as serializable text.
 */
package ch.gilde.app

import kotlinx.serialization.Serializable

@Serializable
data class CardBalance(
    val number: String,
    val balance: String,
    val validity: String,
    val status: String,
)
