/*
 * Renders the creation job at a given index as a JobStatusCard inside a lazy list item. The job is
 * joined with the workspace draft's scenes, its recoverable scene ids and its canceling flag, and
 * both callbacks are bound to the job's id.
 */
package me.quanebex.colorprism2.feature.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import me.quanebex.colorprism2.creation.api.CreationJob
import me.quanebex.colorprism2.creation.api.DraftScene
import me.quanebex.colorprism2.creation.api.JobId
import me.quanebex.colorprism2.creation.api.ProjectWorkspace
import me.quanebex.colorprism2.creation.api.SceneId

internal class JobCardItem(
    private val items: List<CreationJob>,
    private val workspace: ProjectWorkspace,
    private val recoverableSceneIds: Map<JobId, Set<SceneId>>,
    private val cancelingJobIds: Set<JobId>,
    private val onCancelJob: (JobId) -> Unit,
    private val onOpenRecovery: (JobId) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val job = this.items[index]
        // This map is rebuilt on each composition, and it is empty when the workspace has no
        // draft.
        val draftScenes = this.workspace.draft?.scenes.orEmpty().associateBy(DraftScene::id)
        // A job missing from the map gets an empty set rather than null.
        val recoverable = this.recoverableSceneIds[job.id].orEmpty()
        val canceling = job.id in this.cancelingJobIds
        JobStatusCard(
            job = job,
            draftScenes = draftScenes,
            recoverableScenes = recoverable,
            canceling = canceling,
            onCancel = remember(this.onCancelJob, job) { { this.onCancelJob(job.id) } },
            onOpenRecovery = remember(this.onOpenRecovery, job) { { this.onOpenRecovery(job.id) } },
        )
    }
}
