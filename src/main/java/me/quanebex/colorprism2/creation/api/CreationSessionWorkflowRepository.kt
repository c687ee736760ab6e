/*
 * Declares the suspend operations a creation-session workflow needs, each returning a
 * CreationResult rather than throwing: understanding runs, idea listing and requests, idea
 * selection, cancellation and job lookups. Several members have default bodies, so an
 * implementation that leaves them out answers with a Rejected failure or an empty success.
 */
package me.quanebex.colorprism2.creation.api

interface CreationSessionWorkflowRepository {
    suspend fun selectIdea(
        context: AlbumCreationContext,
        ideaId: IdeaId,
        answers: Map<String, String>,
    ): CreationResult<AlbumCreationContext>

    suspend fun listUnderstandingRuns(sessionId: String): CreationResult<List<UnderstandingRun>>

    suspend fun listSessionIdeas(sessionId: String): CreationResult<List<Idea>>

    suspend fun requestUnderstanding(
        context: AlbumCreationContext,
    ): CreationResult<JobId>

    suspend fun requestIdeas(
        context: AlbumCreationContext,
        understandingRunId: String,
        answers: Map<String, String>,
    ): CreationResult<JobId>

    /**
     * Unless overridden, this overload always fails with Rejected code
     * unsupported_session_selection and nulls for the other two fields.
     */
    suspend fun selectIdea(
        sessionId: String,
        expectedVersion: Long,
        ideaId: IdeaId,
        answers: Map<String, String>,
    ): CreationResult<Long> = CreationResult.Failure(
        CreationFailure.Rejected("unsupported_session_selection", null, null),
    )

    suspend fun cancelSession(sessionId: String): CreationResult<Unit>

    /**
     * Forwards only context.sessionId, so implementing the String overload covers this one too.
     */
    suspend fun cancelSession(context: AlbumCreationContext): CreationResult<Unit> =
        cancelSession(context.sessionId)

    /**
     * Unless overridden, this always fails with Rejected code unsupported_idea_questions and third
     * field "refresh".
     */
    suspend fun requestIdeaQuestions(
        context: AlbumCreationContext,
        ideaId: IdeaId,
        retryAfterJobId: JobId? = null,
    ): CreationResult<JobId> = CreationResult.Failure(
        CreationFailure.Rejected("unsupported_idea_questions", null, "refresh"),
    )

    suspend fun getJobStatus(
        sessionId: String,
        jobId: JobId,
    ): CreationResult<CreationSessionJob> = CreationResult.Failure(
        CreationFailure.Rejected("unsupported_job_status_query", null, "refresh"),
    )

    /**
     * The default Success(null) means no project was found, not an error.
     */
    suspend fun findCreatedProject(sessionId: String): CreationResult<ProjectId?> =
        CreationResult.Success(null)
}
