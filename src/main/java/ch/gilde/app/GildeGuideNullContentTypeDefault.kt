/*
 * Content-type function that ignores its item and always returns null.
 */
package ch.gilde.app

private object GildeGuideNullContentTypeDefault : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
