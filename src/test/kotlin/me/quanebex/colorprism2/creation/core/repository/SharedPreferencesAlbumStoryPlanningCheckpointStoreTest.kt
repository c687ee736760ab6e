/*
 * Checks that SharedPreferencesAlbumStoryPlanningCheckpointStore keeps one checkpoint per photo
 * selection that any store instance built on the same Context can read. A saved AWAITING_PLAN
 * checkpoint loads back equal from a new instance, and a later save for the same selection
 * replaces it. After clear, load returns Success(null) rather than a failure.
 */
package me.quanebex.colorprism2.creation.core.repository

import kotlinx.coroutines.runBlocking
import me.quanebex.colorprism2.creation.api.AlbumStoryPlanningCheckpoint
import me.quanebex.colorprism2.creation.api.AlbumStoryPlanningCheckpointStage
import me.quanebex.colorprism2.creation.api.ClientOperationId
import me.quanebex.colorprism2.creation.api.CommandReceipt
import me.quanebex.colorprism2.creation.api.CreationCommandId
import me.quanebex.colorprism2.creation.api.CreationFailure
import me.quanebex.colorprism2.creation.api.CreationResult
import me.quanebex.colorprism2.creation.api.IdeaId
import me.quanebex.colorprism2.creation.api.JobId
import me.quanebex.colorprism2.creation.api.LocalCommandStatus
import me.quanebex.colorprism2.creation.api.ProjectId
import me.quanebex.colorprism2.photo.api.PhotoSelectionId
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SharedPreferencesAlbumStoryPlanningCheckpointStoreTest {
    private val selectionId = PhotoSelectionId("sel-1")
    /**
     * Every field is set, including the receipt, baseline job and target scene count, so equality
     * after load shows each one was stored.
     */
    private val awaitingPlan = AlbumStoryPlanningCheckpoint(
        selectionId = selectionId,
        ideaId = IdeaId("i1"),
        projectTitle = "海边的一天",
        creationSessionId = "sess-1",
        expectedCreationSessionVersion = 3,
        projectOperationId = ClientOperationId("op-project-1"),
        stage = AlbumStoryPlanningCheckpointStage.AWAITING_PLAN,
        projectId = ProjectId("p1"),
        planningOperationId = ClientOperationId("op-plan-1"),
        planningReceipt = CommandReceipt(CreationCommandId("cmd-1"), LocalCommandStatus.QUEUED),
        baselineLatestJobId = JobId("j0"),
        targetSceneCount = 6,
    )

    @Test
    fun planningCheckpointSurvivesARestartUntilCleared() = runBlocking {
        val context = RuntimeEnvironment.getApplication()
        SharedPreferencesAlbumStoryPlanningCheckpointStore(context).save(awaitingPlan)
        // The failed copy drops the receipt and adds a Conflict failure, so it checks that a
        // nulled field and a nested failure both round-trip.
        val failed = awaitingPlan.copy(
            stage = AlbumStoryPlanningCheckpointStage.FAILED_AWAITING_USER_RETRY,
            planningReceipt = null,
            planningFailure = CreationFailure.Conflict("revision_conflict", "req-1", "refresh_workspace"),
        )

        // A new store over the same preferences stands for the app after a restart.
        val restarted = SharedPreferencesAlbumStoryPlanningCheckpointStore(context)
        assertEquals(CreationResult.Success(awaitingPlan), restarted.load(selectionId))
        // Saving under the same selection id overwrites the earlier checkpoint; a third fresh
        // instance reads back the replacement.
        restarted.save(failed)
        assertEquals(CreationResult.Success(failed), SharedPreferencesAlbumStoryPlanningCheckpointStore(context).load(selectionId))
        restarted.clear(selectionId)
        // A cleared selection loads as Success(null), the same as one never saved.
        assertEquals(CreationResult.Success(null), restarted.load(selectionId))
    }
}
