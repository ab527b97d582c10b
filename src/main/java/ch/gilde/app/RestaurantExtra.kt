package ch.gilde.app

import kotlinx.serialization.Serializable

/**
 * Extra content for a restaurant's detail sections, keyed by the restaurant's [id].
 * Only [id] and [crowns] are required; every other section is absent or empty by default.
 */
@Serializable
data class RestaurantExtra(
    val id: Long,
    val crowns: Int,
    val restDay: String? = null,
    val guide: RestaurantGuideListing? = null,
    val rooms: List<RestaurantSpace> = emptyList(),
    val openingNote: String? = null,
    val fullDescription: String? = null,
    val owner: String? = null,
    val ownerQuote: String? = null,
    val memberSince: Int? = null,
    val amenities: List<String> = emptyList(),
    val awards: List<String> = emptyList(),
    val catering: Boolean = false,
    val delivery: Boolean = false,
    val terrace: Boolean = false,
    val deliveryDescription: String? = null,
    val menuFoodUrl: String? = null,
    val menuDrinksUrl: String? = null,
    val socialUrls: List<String> = emptyList(),
)
