/*
 * Content-type function that ignores its item and always returns null.
 */
package me.quanebex.colorprism2.feature.chat

private object AnyItemNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
