/*
 * Orders restaurants by their id alone, using the id's natural ordering.
 */
package ch.gilde.app

class RestaurantIdComparator : Comparator<Restaurant> {
    override fun compare(a: Restaurant, b: Restaurant) = compareValues(a.id, b.id)
}
