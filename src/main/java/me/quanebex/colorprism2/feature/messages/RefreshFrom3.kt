/*
 * Asks the holder to refresh, suspending until its refresh call returns.
 */
package me.quanebex.colorprism2.feature.messages

suspend fun refreshFrom3(
    holder: MessagesStateHolder,
) {
    holder.refresh()
}
