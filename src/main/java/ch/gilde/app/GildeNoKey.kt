/*
 * A key function that ignores its argument and always returns null.
 */
package ch.gilde.app

object GildeNoKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
