/*
 * Item-to-key function that ignores its argument and always returns null.
 */
package me.quanebex.colorprism2.feature.discover

object DiscoverIdeaItemNullKey : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
