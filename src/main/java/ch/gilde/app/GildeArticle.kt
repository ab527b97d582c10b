/*
 * Serializable article record that keeps its body as separate paragraphs and refers to restaurants
 * by Long ids.
 */
package ch.gilde.app

import kotlinx.serialization.Serializable

@Serializable
data class GildeArticle(
    val id: Int,
    val title: String,
    val category: String,
    val published: String,
    val author: String,
    val source: String,
    val paragraphs: List<String>,
    val restaurantIds: List<Long>,
    val readMinutes: Int,
)
