/*
 * Turns an index into a key by applying key to items[index].
 */
package ch.gilde.app

private class GildeGuideKeyOfIndex<T : Any>(
    private val key: (T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
