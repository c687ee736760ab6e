package me.quanebex.colorprism2.feature.photo

/** Key for local selection grid items. */
private class AssetKeyFunction(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        // Indexing throws if index is outside items; the key lambda gets both the index and the
        // item.
        return key(index, items[index])
    }
}
