/*
 * Gives the key of items[index]; an index outside items throws.
 */
package ch.gilde.app

class RestaurantKeyOfIndex(private val key: (Restaurant) -> Any, private val items: List<Restaurant>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
