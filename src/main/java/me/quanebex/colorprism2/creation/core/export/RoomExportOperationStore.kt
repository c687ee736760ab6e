/*
 * Stores export operation records through the DAO, converting between the record's typed ids and
 * enums and the entity's plain strings. Each save is checked before it is written, so a malformed
 * record fails before it reaches storage. The read methods map each entity back to a record, and
 * the DAO decides which rows the query methods select.
 */
package me.quanebex.colorprism2.creation.core.export

import me.quanebex.colorprism2.creation.api.ExportDestinationKind
import me.quanebex.colorprism2.creation.api.ExportOperationId
import me.quanebex.colorprism2.creation.api.VersionId

class RoomExportOperationStore(
    private val dao: ExportOperationDao,
) : ExportOperationStore {
    override suspend fun findLatest(versionId: VersionId, sha256: String): ExportOperationRecord? {
        return dao.findLatest(versionId.value, sha256)?.toRecord()
    }

    override suspend fun get(id: ExportOperationId): ExportOperationRecord? = dao.get(id.value)?.toRecord()

    /**
     * Each require throws IllegalArgumentException, so a blank id, token, version id or MIME type,
     * a length of zero or less, or a malformed hash stops the write.
     */
    override suspend fun save(operation: ExportOperationRecord) {
        require(operation.id.value.isNotBlank())
        require(operation.token.isNotBlank())
        require(operation.versionId.value.isNotBlank())
        require(operation.sha256.matches(SHA256))
        require(operation.contentLengthBytes > 0)
        require(operation.mimeType.isNotBlank())
        dao.save(operation.toEntity())
    }

    override suspend fun recoverable(): List<ExportOperationRecord> = dao.recoverable().map { it.toRecord() }

    override suspend fun completed(): List<ExportOperationRecord> = dao.completed().map { it.toRecord() }

    private fun ExportOperationRecord.toEntity(): ExportOperationEntity = ExportOperationEntity(
        id = id.value,
        token = token,
        versionId = versionId.value,
        sha256 = sha256,
        contentLengthBytes = contentLengthBytes,
        mimeType = mimeType,
        destinationKind = destinationKind.name,
        targetUri = targetUri,
        stage = stage.name,
        failureCode = failureCode,
    )

    /**
     * Enums are stored by name, so valueOf throws IllegalArgumentException if a stored stage or
     * destination name matches no constant.
     */
    private fun ExportOperationEntity.toRecord(): ExportOperationRecord = ExportOperationRecord(
        id = ExportOperationId(id),
        token = token,
        versionId = VersionId(versionId),
        sha256 = sha256,
        contentLengthBytes = contentLengthBytes,
        mimeType = mimeType,
        destinationKind = ExportDestinationKind.valueOf(destinationKind),
        targetUri = targetUri,
        stage = ExportStage.valueOf(stage),
        failureCode = failureCode,
    )

    private companion object {
        // The hash must be exactly 64 lowercase hex digits, because matches needs the whole string
        // to match; uppercase digits or any prefix are rejected.
        val SHA256 = Regex("[0-9a-f]{64}")
    }
}
