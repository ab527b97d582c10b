/*
 * Holds one decoded page of card history entries and a has_more flag.
 */
package ch.gilde.app

import kotlinx.serialization.Serializable

/**
 * Absent entries or has_more decode as an empty list and false.
 */
@Serializable
data class CardHistoryPage(
    val status: String,
    val entries: List<CardHistoryEntry> = emptyList(),
    val has_more: Boolean = false,
)
