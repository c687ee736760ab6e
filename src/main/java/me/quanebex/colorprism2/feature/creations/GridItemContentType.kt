/*
 * Turns a per-item content type lambda into a lookup by list index.
 */
package me.quanebex.colorprism2.feature.creations

class GridItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
