package me.quanebex.colorprism2.feature.chat

// Maps a grid index to the key computed from the index and the item at that index.
private class ItemIndexedKeyFunction(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    /**
     * The key depends on position, so a moved item may get a new key.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
