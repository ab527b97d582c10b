/*
 * A restaurant-to-content-type function that returns null for every restaurant.
 */
package ch.gilde.app

object NoRestaurantContentType : (Restaurant) -> Nothing? {
    override fun invoke(restaurant: Restaurant): Nothing? = null
}
