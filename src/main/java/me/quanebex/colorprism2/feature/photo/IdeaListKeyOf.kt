/*
 * Maps a list index to the key computed for the item there; an out-of-range index makes List.get
 * throw.
 */
package me.quanebex.colorprism2.feature.photo

class IdeaListKeyOf(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int) = key(items[index])
}
