/*
 * Suspending persistence for ExportOperationRecord, with lookups by id or by version and content
 * hash.
 */
package me.quanebex.colorprism2.creation.core.export

import me.quanebex.colorprism2.creation.api.ExportOperationId
import me.quanebex.colorprism2.creation.api.VersionId

interface ExportOperationStore {
    suspend fun save(operation: ExportOperationRecord)

    suspend fun get(id: ExportOperationId): ExportOperationRecord?

    suspend fun findLatest(
        versionId: VersionId,
        sha256: String,
    ): ExportOperationRecord?

    suspend fun recoverable(): List<ExportOperationRecord>

    /**
     * Defaults to an empty list, so an implementation that does not override it reports no
     * completed operations.
     */
    suspend fun completed(): List<ExportOperationRecord> = emptyList()
}
