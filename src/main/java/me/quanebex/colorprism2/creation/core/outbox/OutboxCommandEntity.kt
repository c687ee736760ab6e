/*
 * Holds one queued outbox command as an immutable value: its request fields, status, attempt
 * count, lease owner and expiry, last failure, stored response and epoch-millisecond timestamps.
 */
package me.quanebex.colorprism2.creation.core.outbox

/**
 * As a data class, equality compares every field, and any change needs copy, which yields a new
 * instance.
 */
data class OutboxCommandEntity(
    val id: String,
    val method: String,
    val relativePath: String,
    val jsonBody: String,
    val idempotencyKey: String,
    val clientOperationId: String?,
    val status: String,
    val attemptCount: Int,
    val nextAttemptAtEpochMs: Long?,
    val leaseOwner: String?,
    val leaseExpiresAtEpochMs: Long?,
    val lastFailureCode: String?,
    val responseStatus: Int?,
    val responseJson: String?,
    val createdAtEpochMs: Long,
    val updatedAtEpochMs: Long,
)
