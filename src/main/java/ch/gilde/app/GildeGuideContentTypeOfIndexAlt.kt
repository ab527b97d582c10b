/*
 * Same lookup: reads items[index], then applies contentType to that item.
 */
package ch.gilde.app

private class GildeGuideContentTypeOfIndexAlt<T : Any>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
