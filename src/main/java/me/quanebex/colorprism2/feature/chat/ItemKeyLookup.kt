/*
 * Turns an index into a key by passing the index and items[index] to key; an out-of-range index
 * throws.
 */
package me.quanebex.colorprism2.feature.chat

class ItemKeyLookup(
    private val key: (Int, Any) -> Any,
    private val items: List<me.quanebex.colorprism2.creation.api.DraftScene>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
