package ch.gilde.app

/**
 * Maps a list index to that restaurant's content type, null included.
 */
class GildeUiItemsDefault3(private val contentType: (Restaurant) -> Any?, private val items: List<Restaurant>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        return contentType(items[i])
    }
}
