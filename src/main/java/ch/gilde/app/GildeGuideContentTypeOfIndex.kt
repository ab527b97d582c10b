/*
 * Maps a list index to its item's content type through the given function.
 */
package ch.gilde.app

private class GildeGuideContentTypeOfIndex<T : Any>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
