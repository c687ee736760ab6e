package me.quanebex.colorprism2.creation.core.repository

import me.quanebex.colorprism2.creation.api.ClientOperationId
import me.quanebex.colorprism2.creation.api.CreationJob
import me.quanebex.colorprism2.creation.api.CreationJobAction
import me.quanebex.colorprism2.creation.api.CreationJobKind
import me.quanebex.colorprism2.creation.api.CreationJobStatus
import me.quanebex.colorprism2.creation.api.CreationVersion
import me.quanebex.colorprism2.creation.api.DraftRevision
import me.quanebex.colorprism2.creation.api.DraftScene
import me.quanebex.colorprism2.creation.api.JobId
import me.quanebex.colorprism2.creation.api.MessageId
import me.quanebex.colorprism2.creation.api.MessageReference
import me.quanebex.colorprism2.creation.api.MessageRole
import me.quanebex.colorprism2.creation.api.PendingProposal
import me.quanebex.colorprism2.creation.api.PreviewJobContext
import me.quanebex.colorprism2.creation.api.ProjectAsset
import me.quanebex.colorprism2.creation.api.ProjectAssetId
import me.quanebex.colorprism2.creation.api.ProjectAssetIngestStatus
import me.quanebex.colorprism2.creation.api.ProjectAssetMediaType
import me.quanebex.colorprism2.creation.api.ProjectDeletionStatus
import me.quanebex.colorprism2.creation.api.ProjectId
import me.quanebex.colorprism2.creation.api.ProjectOrigin
import me.quanebex.colorprism2.creation.api.ProjectSummary
import me.quanebex.colorprism2.creation.api.ProjectWorkspace
import me.quanebex.colorprism2.creation.api.ProposalId
import me.quanebex.colorprism2.creation.api.SceneBinding
import me.quanebex.colorprism2.creation.api.SceneBindingId
import me.quanebex.colorprism2.creation.api.SceneExecution
import me.quanebex.colorprism2.creation.api.SceneExecutionStatus
import me.quanebex.colorprism2.creation.api.SceneGenerationMode
import me.quanebex.colorprism2.creation.api.SceneId
import me.quanebex.colorprism2.creation.api.SceneProviderInputMode
import me.quanebex.colorprism2.creation.api.SceneSourceMode
import me.quanebex.colorprism2.creation.api.VersionId
import me.quanebex.colorprism2.creation.api.WorkspaceMessage
import me.quanebex.colorprism2.photo.api.LocalAssetId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class CreationCacheCodecTest {
    private val projectId = ProjectId("p1")

    private val draft = DraftRevision(
        id = "rev-3",
        revision = 3,
        storyDirection = "海边的一天",
        parentRevisionId = "rev-2",
        scenes = listOf(
            DraftScene(
                id = SceneId("s1"),
                position = 0,
                title = "日出",
                description = "太阳升起",
                narration = "早安",
                targetDurationMillis = 4_000,
                sourceMode = SceneSourceMode.GENERATION_REFERENCE,
                rawSourceMode = "GENERATION_REFERENCE",
                generationMode = SceneGenerationMode.IMAGE_TO_VIDEO,
                rawGenerationMode = "IMAGE_TO_VIDEO",
                bindings = listOf(
                    SceneBinding(SceneBindingId("b1"), ProjectAssetId("a1"), "primary_visual", 0, 100, 2_100, userLocked = true),
                ),
                providerInputMode = SceneProviderInputMode.I2V_FIRST_FRAME,
                rawProviderInputMode = SceneProviderInputMode.I2V_FIRST_FRAME.wireValue,
                motionPrompt = "slow pan",
                previewAdoptionId = "adopt-1",
                selectedStillCandidateId = "still-1",
                selectedClipCandidateId = "clip-1",
                userLockedFields = setOf("title"),
            ),
        ),
    )

    private val job = CreationJob(
        id = JobId("j1"),
        projectId = projectId,
        status = CreationJobStatus.FAILED,
        stage = "render",
        failureCode = "provider_failed",
        kind = CreationJobKind.PREVIEW,
        rawKind = "preview",
        rawStatus = "failed",
        allowedActions = setOf(CreationJobAction.RETRY),
        sceneExecutions = listOf(
            SceneExecution(SceneId("s1"), SceneExecutionStatus.FAILED, "failed", "art-1", "timeout", SceneId("s0"), 1, 2),
        ),
        retryOfJobId = JobId("j0"),
        providerSubmissionState = "submitted",
        manualReviewRequired = true,
        sourceMessageId = MessageId("m1"),
        diagnosticId = "diag-1",
        failureStage = "provider",
        violationCode = "v1",
        failureFieldPath = "$.scenes[0]",
        repairAttempted = true,
        repairSucceeded = false,
        failureRetryable = true,
        previewContext = PreviewJobContext("pv1", "q1", "s1", "rev-3", "op-1"),
        failureRootCauseCode = "root",
    )

    private val workspace = ProjectWorkspace(
        project = ProjectSummary(
            id = projectId,
            title = "夏天",
            currentRevision = 3,
            selectedVersionId = VersionId("v1"),
            deletionStatus = ProjectDeletionStatus.ACTIVE,
            rawDeletionStatus = "active",
            origin = ProjectOrigin.DISCOVERY_IDEA,
            originId = "story-7",
            updatedAt = "2026-01-02T03:04:05Z",
        ),
        workspaceRevision = 9,
        localAssetIds = listOf(LocalAssetId("local-1")),
        activeJobs = listOf(job),
        versions = listOf(
            CreationVersion(VersionId("v1"), projectId, JobId("j2"), "a".repeat(64), 12_000, "story_video", VersionId("v0")),
        ),
        lastSyncedAtEpochMillis = 1_234,
        syncToken = "tok",
        messages = listOf(
            WorkspaceMessage(
                id = MessageId("m1"),
                role = MessageRole.USER,
                rawRole = "user",
                content = "更明亮一些",
                references = listOf(
                    MessageReference.Scene(SceneId("s1"), 3),
                    MessageReference.Asset(ProjectAssetId("a1")),
                    MessageReference.Version(VersionId("v1")),
                    MessageReference.Message(MessageId("m0")),
                    MessageReference.Unknown("sticker", "x1"),
                ),
                clientOperationId = ClientOperationId("op-1"),
                createdAt = "2026-01-02T03:04:05Z",
            ),
        ),
        draft = draft,
        assets = listOf(
            ProjectAsset(
                ProjectAssetId("a1"), ProjectAssetMediaType.VIDEO, "video", ProjectAssetIngestStatus.READY, "ready",
                "video/mp4", 1080, 1920, 3_000, hasAudio = true,
            ),
        ),
        pendingProposals = listOf(
            PendingProposal(ProposalId("pr1"), "direction_change", 3, "更快", listOf("update_scene_text"), "pending"),
        ),
        latestStoryPlanJob = job.copy(id = JobId("plan-1"), kind = CreationJobKind.STORY_PLAN, rawKind = "story_plan", previewContext = null),
        revisions = listOf(draft, draft.copy(id = "rev-2", revision = 2, parentRevisionId = null)),
    )

    @Test
    fun workspaceSurvivesEncodeAndDecode() {
        assertEquals(workspace, CreationCacheCodec.decode(CreationCacheCodec.encode(workspace)))
    }

    @Test
    fun onlyAnOlderStoredLayoutIsASchemaUpgrade() {
        val current = CreationCacheCodec.encode(workspace)
        // A payload written before cacheSchemaVersion existed reads as the legacy layout.
        val legacy = current.replace(Regex("\"cacheSchemaVersion\":\\d+,"), "")

        assertTrue(CreationCacheCodec.isSchemaUpgrade(legacy, current))
        assertFalse(CreationCacheCodec.isSchemaUpgrade(current, current))
        assertFalse(CreationCacheCodec.isSchemaUpgrade(current, legacy))
    }
}
