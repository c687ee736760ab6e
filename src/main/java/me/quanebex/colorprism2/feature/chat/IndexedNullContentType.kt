package me.quanebex.colorprism2.feature.chat

// Default content type for indexed grid items: none.
private class IndexedNullContentType(
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The lookup still throws for an out-of-range index, though its result is discarded.
        items[index]; return null
    }
}
