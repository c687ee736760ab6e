/*
 * Refreshes the target's project, then builds a route from the refreshed workspace before calling
 * navigate. Nothing is navigated when the refresh fails or no route comes out, so the current
 * screen stays as it is.
 */
package me.quanebex.colorprism2.ui

import me.quanebex.colorprism2.creation.api.CreationRepository
import me.quanebex.colorprism2.creation.api.CreationResult
import me.quanebex.colorprism2.creation.api.NotificationTarget
import me.quanebex.colorprism2.feature.messages.MessageTargetOpenResult
import me.quanebex.colorprism2.ui.nav.NavRoute

/**
 * Opens a notification's version, or else its project's chat, once the project's workspace shows
 * that the target still exists; UNAVAILABLE navigates nowhere.
 */
internal suspend fun openNotificationTarget(
    target: NotificationTarget,
    repository: CreationRepository,
    navigate: (String) -> Unit,
): MessageTargetOpenResult {
    val workspace = when (val result = repository.refresh(target.projectId)) {
        is CreationResult.Success -> result.value
        is CreationResult.Failure -> return MessageTargetOpenResult.UNAVAILABLE
    }
    val versionId = target.versionId
    // runCatching turns any exception thrown while building the route into null. That null yields
    // UNAVAILABLE, just as a version missing from the workspace does.
    val route = runCatching {
        when {
            versionId == null -> NavRoute.Chat(target.projectId).route
            // A named version must appear among the refreshed workspace's versions, or no route is
            // built.
            workspace.versions.any { it.id == versionId } -> NavRoute.VersionPlayback(target.projectId, versionId).route
            else -> null
        }
    }.getOrNull() ?: return MessageTargetOpenResult.UNAVAILABLE
    navigate(route)
    return MessageTargetOpenResult.OPENED
}
