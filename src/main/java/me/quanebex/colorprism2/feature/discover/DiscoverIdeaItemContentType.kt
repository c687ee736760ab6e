/*
 * Turns a per-item content-type function into an index lookup over the given list; an index
 * outside the list throws.
 */
package me.quanebex.colorprism2.feature.discover

class DiscoverIdeaItemContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return this.contentType(items[index])
    }
}
