/*
 * Flat, string-typed form of a batch, with origin and status as strings, purposes as JSON text,
 * and no asset list.
 */
package me.quanebex.colorprism2.creation.core.upload

data class AlbumUploadBatchEntity(
    val id: String,
    val selectionId: String,
    val origin: String,
    val originId: String,
    val policyVersion: String,
    val purposesJson: String,
    val status: String,
    val sessionId: String?,
    val sessionVersion: Long?,
    val sessionSelectionAttached: Boolean,
    val consentGrantId: String?,
    val failureCode: String?,
    val createdAtEpochMillis: Long,
)
