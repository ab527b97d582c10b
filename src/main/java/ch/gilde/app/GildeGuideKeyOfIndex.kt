package ch.gilde.app

private class GildeGuideKeyOfIndex<T : Any>(
    private val key: Function1<T, Any>,
    private val items: List<T>
) : Function1<Int, Any> {
    /**
     * Maps a list index to the key of the item there; an index outside items throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
