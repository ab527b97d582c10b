/*
 * Adapts a per-restaurant content type to a list index via items[index].
 */
package ch.gilde.app

class RestaurantContentTypeOfIndex(private val contentType: (Restaurant) -> Any?, private val items: List<Restaurant>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
