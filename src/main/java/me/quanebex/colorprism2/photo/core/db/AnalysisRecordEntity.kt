/*
 * Stores one analysis record per kind and record key pair as an opaque byte payload; the composite
 * primary key makes that pair unique.
 */
package me.quanebex.colorprism2.photo.core.db

import androidx.room.ColumnInfo
import androidx.room.Entity

/** 持久化：统一 analysis section 记录。 */
@Entity(
    tableName = "photo_analysis_records",
    primaryKeys = ["kind", "record_key"],
)
data class AnalysisRecordEntity(
    @ColumnInfo(name = "kind")
    val kind: String,
    @ColumnInfo(name = "record_key")
    val recordKey: String,
    @ColumnInfo(name = "payload", typeAffinity = ColumnInfo.BLOB)
    val payload: ByteArray,
)
