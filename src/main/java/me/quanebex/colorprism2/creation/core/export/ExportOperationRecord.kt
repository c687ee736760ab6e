/*
 * Holds an export operation with typed ids, destination kind and stage in place of the entity's
 * plain strings; targetUri and failureCode may be null, as in the table.
 */
package me.quanebex.colorprism2.creation.core.export

import me.quanebex.colorprism2.creation.api.ExportDestinationKind
import me.quanebex.colorprism2.creation.api.ExportOperationId
import me.quanebex.colorprism2.creation.api.VersionId

data class ExportOperationRecord(
    val id: ExportOperationId,
    val token: String,
    val versionId: VersionId,
    val sha256: String,
    val contentLengthBytes: Long,
    val mimeType: String,
    val destinationKind: ExportDestinationKind,
    val targetUri: String?,
    val stage: ExportStage,
    val failureCode: String?,
)
