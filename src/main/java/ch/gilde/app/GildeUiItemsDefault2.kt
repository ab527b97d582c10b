package ch.gilde.app

/**
 * Maps a list index to the key of the restaurant there.
 */
class GildeUiItemsDefault2(private val key: (Restaurant) -> Any, private val items: List<Restaurant>) : (Int) -> Any {
    override fun invoke(i: Int): Any {
        return key(items[i])
    }
}
