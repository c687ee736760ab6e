package me.quanebex.colorprism2.feature.chat

// Maps a lazy list index to the content type of the item at that index.
class ItemContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    /**
     * An out-of-range index throws IndexOutOfBoundsException; the callback may return null.
     */
    override fun invoke(index: Int): Any? =
        contentType.invoke(items[index])
}
