/*
 * Suspending callback that hands a notification target to openNotificationTarget, together with
 * the creation repository and a navigation function, and returns its MessageTargetOpenResult.
 */
package me.quanebex.colorprism2.ui

import androidx.navigation.NavHostController
import me.quanebex.colorprism2.creation.api.CreationRepository
import me.quanebex.colorprism2.creation.api.NotificationTarget
import me.quanebex.colorprism2.feature.messages.MessageTargetOpenResult

internal class OpenNotificationTarget(
    private val repository: CreationRepository,
    private val nav: NavHostController,
) : suspend (NotificationTarget) -> MessageTargetOpenResult {
    override suspend fun invoke(target: NotificationTarget): MessageTargetOpenResult = openNotificationTarget(
        target,
        repository,
        { route: String -> nav.navigate(route) },
    )
}
