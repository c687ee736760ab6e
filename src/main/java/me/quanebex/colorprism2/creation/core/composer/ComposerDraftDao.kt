/*
 * Declares suspending save, load and delete of one composer draft, keyed by project id.
 */
package me.quanebex.colorprism2.creation.core.composer

interface ComposerDraftDao {
    suspend fun save(entity: ComposerDraftEntity)

    suspend fun load(projectId: String): ComposerDraftEntity?

    suspend fun delete(projectId: String)
}
