/*
 * Key function that returns null for every item.
 */
package me.quanebex.colorprism2.feature.creations

object NoItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
