/*
 * Abstracts one kind of export destination whose targets are addressed by URI strings. An
 * implementation finds, adopts or creates a target for an ExportOperationRecord, inspects it,
 * writes an InputStream into it and publishes it.
 */
package me.quanebex.colorprism2.creation.core.export

import java.io.InputStream

import me.quanebex.colorprism2.creation.api.ExportDestinationKind

internal interface ExportDestinationGateway {
    val kind: ExportDestinationKind

    suspend fun canAccess(uri: String): Boolean

    suspend fun findOwnedTarget(operation: ExportOperationRecord): ExportTargetSearch

    suspend fun adoptUserSelected(uri: String): Boolean

    suspend fun inspect(uri: String): ExportTargetInspection

    suspend fun createPending(operation: ExportOperationRecord): String

    suspend fun overwrite(
        operation: ExportOperationRecord,
        uri: String,
        source: InputStream,
    ): ExportTargetSnapshot

    suspend fun publish(uri: String): Boolean
}
