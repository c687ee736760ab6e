/*
 * Project callback that accepts a ProjectId and does nothing with it.
 */
package me.quanebex.colorprism2.feature.discover

import me.quanebex.colorprism2.creation.api.ProjectId

internal object DiscoverProjectCallbackNoop : Function1<ProjectId, Unit> {
    override fun invoke(projectId: ProjectId) {}
}
