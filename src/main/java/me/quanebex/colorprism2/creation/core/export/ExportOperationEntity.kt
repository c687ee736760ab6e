/*
 * Describes one row of version_export_operations; the column names and indices here must agree
 * with the table and indices the database creates and validates.
 */
package me.quanebex.colorprism2.creation.core.export

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The unique token index stops two rows from sharing a token; version_id and sha256 share one
 * composite index for lookups on the pair.
 */
@Entity(
    tableName = "version_export_operations",
    indices = [
        Index(value = ["version_id", "sha256"]),
        Index(value = ["stage"]),
        Index(value = ["token"], unique = true),
    ],
)
data class ExportOperationEntity(
    @PrimaryKey
    val id: String,
    val token: String,
    @ColumnInfo(name = "version_id")
    val versionId: String,
    val sha256: String,
    @ColumnInfo(name = "content_length_bytes")
    val contentLengthBytes: Long,
    @ColumnInfo(name = "mime_type")
    val mimeType: String,
    @ColumnInfo(name = "destination_kind")
    val destinationKind: String,
    @ColumnInfo(name = "target_uri")
    val targetUri: String?,
    val stage: String,
    @ColumnInfo(name = "failure_code")
    val failureCode: String?,
)
