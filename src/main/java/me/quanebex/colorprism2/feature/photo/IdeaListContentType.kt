/*
 * Maps a list index to the content type of the item there; an index outside the list's bounds
 * makes List.get throw.
 */
package me.quanebex.colorprism2.feature.photo

class IdeaListContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
