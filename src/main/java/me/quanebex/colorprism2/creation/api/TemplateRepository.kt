/*
 * Declares suspending calls that page through, fetch and create story templates and start a
 * project from one; each returns a CreationResult.
 */
package me.quanebex.colorprism2.creation.api

interface TemplateRepository {
    /**
     * By default it asks for the first page (null cursor) with a limit of 20.
     */
    suspend fun list(cursor: String? = null, limit: Int = 20): CreationResult<StoryTemplatePage>

    suspend fun get(templateId: String): CreationResult<StoryTemplate>

    suspend fun create(
        sourceProjectId: ProjectId,
        structure: String,
        rhythm: String,
        mediaRequirements: List<String>,
        clientOperationId: ClientOperationId,
    ): CreationResult<CreatedTemplate>

    /**
     * Takes the creation session version the caller expects and the requirement indexes to leave
     * out.
     */
    suspend fun createProject(
        templateId: String,
        creationSessionId: String,
        expectedCreationSessionVersion: Long,
        title: String,
        removedRequirementIndexes: List<Int>,
        clientOperationId: ClientOperationId,
    ): CreationResult<ProjectId>
}
