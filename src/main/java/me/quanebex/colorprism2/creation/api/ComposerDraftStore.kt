/*
 * Suspending storage for composer drafts, looked up by project id.
 */
package me.quanebex.colorprism2.creation.api

interface ComposerDraftStore {
    suspend fun load(projectId: ProjectId): ComposerDraft?

    suspend fun save(draft: ComposerDraft)

    suspend fun delete(projectId: ProjectId)
}
