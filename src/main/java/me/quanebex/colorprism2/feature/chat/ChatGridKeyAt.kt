/*
 * Maps a grid index to its item's key via the list.
 */
package me.quanebex.colorprism2.feature.chat

private class ChatGridKeyAt<T : Any>(
    private val key: (T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
