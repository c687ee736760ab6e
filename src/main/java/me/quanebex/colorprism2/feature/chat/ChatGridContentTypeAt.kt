/*
 * Turns a per-item content-type function into an index lookup over the list.
 */
package me.quanebex.colorprism2.feature.chat

private class ChatGridContentTypeAt<T : Any>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
