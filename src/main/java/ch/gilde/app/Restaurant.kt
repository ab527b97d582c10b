/*
 * Holds one venue record as an immutable serializable value with address, description, category
 * labels, and optional coordinates and contact links.
 */
package ch.gilde.app

import kotlinx.serialization.Serializable

/**
 * Serialized keys match the property names exactly, so snake_case fields use snake_case keys; the
 * six nullable fields have defaults, so they may be absent from the input and then decode as null.
 */
@Serializable
data class Restaurant(
    val id: Long,
    val name: String,
    val slug: String,
    val street: String,
    val postal_code: String,
    val city: String,
    val canton: String,
    val description: String,
    val categories: List<String>,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val image_url: String? = null,
    val website: String? = null,
    val reservation_url: String? = null,
    val phone: String? = null
)
