/*
 * Forwards to the holder's loadMore, suspending until that call returns.
 */
package me.quanebex.colorprism2.feature.messages

suspend fun loadMoreMessages(
    holder: MessagesStateHolder,
) {
    holder.loadMore()
}
