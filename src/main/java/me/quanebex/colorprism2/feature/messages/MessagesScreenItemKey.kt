/*
 * Turns a lazy list index into a key by applying the key function to the notification at that
 * index.
 */
package me.quanebex.colorprism2.feature.messages

import me.quanebex.colorprism2.creation.api.CreationNotification

class MessagesScreenItemKey(
    private val key: (CreationNotification)->Any?,
    private val items: List<CreationNotification>,
): (Int) -> Any?
{
    override fun invoke(index: Int): Any?
    {
        return key(items[index]);
    }

}
