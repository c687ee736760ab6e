/*
 * Retries through the holder and passes any non-null project id it returns to the callback.
 */
package me.quanebex.colorprism2.feature.creations

import me.quanebex.colorprism2.creation.api.ProjectId

internal suspend fun retryProjectCreation(
    holder: TemplateProjectStateHolder,
    onProjectCreated: (ProjectId) -> Unit,
) {
    val projectId = holder.retry()
    if (projectId != null) {
        onProjectCreated(projectId)
    }
}
