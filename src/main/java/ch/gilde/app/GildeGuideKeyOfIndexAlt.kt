/*
 * Index-to-key lookup: reads items[index] and returns that item's key.
 */
package ch.gilde.app

private class GildeGuideKeyOfIndexAlt<T : Any>(
    private val key: (T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
