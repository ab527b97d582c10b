package ch.gilde.app

private class GildeGuideContentTypeOfIndexAlt<T : Any>(
    private val contentType: Function1<T, Any?>,
    private val items: List<T>
) : Function1<Int, Any?> {
    /**
     * Maps an index to its item's content type, like the class above; the index must be within
     * items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
