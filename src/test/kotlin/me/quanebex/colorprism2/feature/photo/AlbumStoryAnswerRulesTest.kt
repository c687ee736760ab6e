package me.quanebex.colorprism2.feature.photo

import java.lang.reflect.Proxy
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import me.quanebex.colorprism2.creation.api.AlbumCreationContext
import me.quanebex.colorprism2.creation.api.AlbumStoryPlanningCheckpoint
import me.quanebex.colorprism2.creation.api.AlbumStoryPlanningCheckpointStore
import me.quanebex.colorprism2.creation.api.AlbumUploadAssetState
import me.quanebex.colorprism2.creation.api.AlbumUploadAssetStatus
import me.quanebex.colorprism2.creation.api.AlbumUploadReceipt
import me.quanebex.colorprism2.creation.api.AlbumUploadRepository
import me.quanebex.colorprism2.creation.api.AlbumUploadStartRequest
import me.quanebex.colorprism2.creation.api.AlbumUploadState
import me.quanebex.colorprism2.creation.api.AlbumUploadStatus
import me.quanebex.colorprism2.creation.api.CreationFailure
import me.quanebex.colorprism2.creation.api.CreationRepository
import me.quanebex.colorprism2.creation.api.CreationResult
import me.quanebex.colorprism2.creation.api.CreationSessionWorkflowRepository
import me.quanebex.colorprism2.creation.api.Idea
import me.quanebex.colorprism2.creation.api.IdeaId
import me.quanebex.colorprism2.creation.api.IdeaQuestion
import me.quanebex.colorprism2.creation.api.IdeaSourceType
import me.quanebex.colorprism2.creation.api.JobId
import me.quanebex.colorprism2.creation.api.UnderstandingRun
import me.quanebex.colorprism2.photo.api.LocalAssetId
import me.quanebex.colorprism2.photo.api.PhotoSelectionId
import org.junit.Assert.assertEquals
import org.junit.Test

/**
 * The album story's answer rules, on a story resumed at a saved idea of a ready upload. The
 * repositories answer from memory; nothing here reaches a server.
 */
class AlbumStoryAnswerRulesTest {
    private val selectionId = PhotoSelectionId("sel-1")
    /**
     * The two questions have opposite rules: mood takes free text and cannot be skipped, while
     * pace takes only its listed options and can be skipped. The test relies on this split to show
     * the allowCustom check.
     */
    private val questions = listOf(
        IdeaQuestion("mood", "想要什么氛围？", listOf("温暖", "热闹"), allowCustom = true, skippable = false),
        IdeaQuestion("pace", "节奏？", listOf("慢", "快"), allowCustom = false, skippable = true),
    )
    /**
     * Both ideas carry the same question set and session s1, so any difference in answers between
     * them comes from keying answers by idea, not by question id.
     */
    private val ideas = listOf("i1", "i2").map { id ->
        Idea(IdeaId(id), IdeaSourceType.PERSONALIZED, "personalized", "标题 $id", "概要", creationSessionId = "s1", questionSet = questions)
    }
    private val upload = AlbumUploadState(
        batchId = "b1",
        selectionId = selectionId,
        sessionId = "s1",
        sessionVersion = 1,
        consentGrantId = "g1",
        status = AlbumUploadStatus.READY,
        assets = listOf(AlbumUploadAssetState(LocalAssetId("a1"), AlbumUploadAssetStatus.READY, "srv-1", null, null, "sha1")),
        failureCode = null,
    )

    private val uploads = object : AlbumUploadRepository {
        override suspend fun start(request: AlbumUploadStartRequest): CreationResult<AlbumUploadReceipt> = unused()
        // Emits the ready upload once and completes, whatever selection id is asked for.
        override fun observe(selectionId: PhotoSelectionId): Flow<AlbumUploadState?> = flowOf(upload)
        override suspend fun retry(batchId: String): CreationResult<AlbumUploadReceipt> = unused()
    }
    private val workflow = object : CreationSessionWorkflowRepository {
        // Selecting an idea succeeds and hands back the context unchanged.
        override suspend fun selectIdea(context: AlbumCreationContext, ideaId: IdeaId, answers: Map<String, String>) =
            CreationResult.Success(context)
        override suspend fun listUnderstandingRuns(sessionId: String): CreationResult<List<UnderstandingRun>> =
            CreationResult.Success(emptyList())
        // The only source of ideas; the resumed id i1 must be among them.
        override suspend fun listSessionIdeas(sessionId: String): CreationResult<List<Idea>> = CreationResult.Success(ideas)
        override suspend fun requestUnderstanding(context: AlbumCreationContext): CreationResult<JobId> = unused()
        override suspend fun requestIdeas(context: AlbumCreationContext, understandingRunId: String, answers: Map<String, String>): CreationResult<JobId> = unused()
        override suspend fun cancelSession(sessionId: String): CreationResult<Unit> = CreationResult.Success(Unit)
    }
    private val checkpoints = object : AlbumStoryPlanningCheckpointStore {
        // No saved checkpoint is ever found, and saves and clears succeed without keeping
        // anything.
        override suspend fun load(selectionId: PhotoSelectionId): CreationResult<AlbumStoryPlanningCheckpoint?> = CreationResult.Success(null)
        override suspend fun save(checkpoint: AlbumStoryPlanningCheckpoint): CreationResult<Unit> = CreationResult.Success(Unit)
        override suspend fun clear(selectionId: PhotoSelectionId): CreationResult<Unit> = CreationResult.Success(Unit)
    }
    // Answering never reaches the creation repository.
    private val creations = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(CreationRepository::class.java)) { _, method, _ ->
        error("unexpected call ${method.name}")
    } as CreationRepository

    /**
     * Returns a Rejected failure rather than throwing, for calls these tests do not expect to
     * make.
     */
    private fun <T> unused(): CreationResult<T> = CreationResult.Failure(CreationFailure.Rejected("unused", null, null))

    /**
     * runBlocking passes its own scope as commandScope and returns only after the children
     * launched there have completed.
     */
    private fun resumedStory(): AlbumStoryViewModel = runBlocking {
        AlbumStoryViewModel(
            selectionId = selectionId,
            uploads = uploads,
            workflow = workflow,
            creations = creations,
            commandScope = this,
            planningCheckpointStore = checkpoints,
            resumeIdeaId = IdeaId("i1"),
        ).also { it.advance() }
    }

    @Test
    fun answersAreTrimmedLimitedTo500AndKeptPerIdea() {
        val story = resumedStory()
        assertEquals(AlbumStoryPhase.ANSWERING, story.state.value.phase)
        assertEquals(IdeaId("i1"), story.state.value.selectedIdeaId)

        val longest = "光".repeat(500)
        // Two spaces on each side make a 504-character input. It is stored as the 500-character
        // text, so trimming happens before the length check.
        story.answer("mood", "  $longest  ")
        assertEquals(longest, story.state.value.answers["mood"])
        // Past 500 characters the answer is ignored, not cut.
        story.answer("mood", "光".repeat(501))
        assertEquals(longest, story.state.value.answers["mood"])
        // Free text only where the question allows it; a blank answer clears.
        story.answer("pace", "中速")
        // Free text on pace, which has allowCustom = false, is dropped and leaves the question
        // unanswered.
        assertEquals(null, story.state.value.answers["pace"])
        story.answer("pace", "慢")
        // A blank mood answer removes the mood entry instead of storing an empty string, leaving
        // pace as the only answer.
        story.answer("mood", "   ")
        assertEquals(mapOf("pace" to "慢"), story.state.value.answers)

        // Answers stay with their idea when the user looks at another one and comes back.
        story.selectIdea(IdeaId("i2"))
        // i2 shares the question ids but starts with no answers.
        assertEquals(emptyMap<String, String>(), story.state.value.answers)
        story.selectIdea(IdeaId("i1"))
        // Switching back restores i1's answers as they were left.
        assertEquals(mapOf("pace" to "慢"), story.state.value.answers)
    }
}
