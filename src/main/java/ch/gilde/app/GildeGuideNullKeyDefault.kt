/*
 * Key function that returns null for every item, whatever it is.
 */
package ch.gilde.app

private object GildeGuideNullKeyDefault : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
