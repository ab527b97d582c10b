/*
 * Turns a per-item key function into a lookup by list index.
 */
package ch.gilde.app

class GildeItemKey(private val key: (Any?) -> Any, private val items: List<Any>) : (Int) -> Any {
    override fun invoke(index: Int) = key.invoke(items[index])
}
