package me.quanebex.colorprism2.feature.chat

// Maps a lazy list index to the key of the item at that index.
class ItemKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    /**
     * An out-of-range index throws; Compose requires keys unique within the list.
     */
    override fun invoke(index: Int): Any =
        key.invoke(items[index])
}
