/*
 * Draws the notification at a lazy list index as a NotificationCard. Tapping the card launches a
 * coroutine in the given scope. That coroutine asks the holder to open the notification by its id
 * and passes the target-opening callback through.
 */
package me.quanebex.colorprism2.feature.messages

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import me.quanebex.colorprism2.creation.api.CreationNotification
import me.quanebex.colorprism2.creation.api.NotificationTarget

class MessagesScreenItemContent(
    private val items: List<CreationNotification>,
    private val scope: CoroutineScope,
    private val holder: MessagesStateHolder,
    private val onOpenTarget: suspend (NotificationTarget) -> MessageTargetOpenResult,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must fall within items, or this lookup throws.
        val notification = items[index]
        NotificationCard(
            notification = notification,
            onOpen = {
                scope.launch {
                    holder.open(
                        notificationId = notification.id,
                        openTarget = onOpenTarget,
                    )
                }
            },
        )
    }

}
