/*
 * Maps a grid index to the key lambda's result for that list item.
 */
package me.quanebex.colorprism2.feature.creations

class GridItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
