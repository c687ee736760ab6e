/*
 * Sends the current title text to the holder and passes the project id it returns to the caller's
 * callback.
 */
package me.quanebex.colorprism2.feature.creations

import androidx.compose.runtime.MutableState
import me.quanebex.colorprism2.creation.api.ProjectId

internal suspend fun confirmProjectCreation(
    holder: TemplateProjectStateHolder,
    projectTitle: MutableState<String>,
    onProjectCreated: (ProjectId) -> Unit,
) {
    val projectId = holder.confirmProject(projectTitle.value)
    // A null id skips the callback.
    if (projectId != null) {
        onProjectCreated(projectId)
    }
}
