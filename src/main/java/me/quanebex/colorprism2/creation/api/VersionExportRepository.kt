/*
 * An export starts, then continues when a destination URI arrives for its operation id, and
 * recover returns results as a list.
 */
package me.quanebex.colorprism2.creation.api

interface VersionExportRepository {
    suspend fun start(request: VersionExportRequest): VersionExportResult
    suspend fun provideDestination(operationId: ExportOperationId, uri: String): VersionExportResult
    suspend fun recover(): List<VersionExportResult>
}
