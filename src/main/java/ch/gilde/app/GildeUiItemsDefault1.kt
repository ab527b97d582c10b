package ch.gilde.app

/**
 * Always returns null, whatever restaurant is passed.
 */
object GildeUiItemsDefault1 : (Restaurant) -> Nothing? {
    override fun invoke(p1: Restaurant): Nothing? = null
}
