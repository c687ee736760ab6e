/*
 * Turns a per-item key function into an index lookup over the given list; an out-of-range index
 * throws.
 */
package me.quanebex.colorprism2.feature.discover

class DiscoverIdeaItemKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return this.key(items[index])
    }
}
