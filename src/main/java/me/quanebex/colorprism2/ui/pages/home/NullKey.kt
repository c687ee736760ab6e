/*
 * A function that returns null for every input, whatever its value.
 */
package me.quanebex.colorprism2.ui.pages.home

internal object NullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
