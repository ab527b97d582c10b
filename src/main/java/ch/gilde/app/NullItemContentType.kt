/*
 * A content-type function that gives null for every item, whatever it is.
 */
package ch.gilde.app

object NullItemContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
