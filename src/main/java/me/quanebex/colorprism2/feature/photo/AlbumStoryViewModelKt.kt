/*
 * Builds client operation ids for the initial album plan: a readable id from the base, or, for
 * recovery after a job or command, a SHA-256 hash of base and source, so equal inputs give equal
 * ids.
 */
package me.quanebex.colorprism2.feature.photo

import java.security.MessageDigest
import kotlin.text.Charsets
import me.quanebex.colorprism2.creation.api.ClientOperationId

internal fun initialPlanOperationId(base: String): ClientOperationId {
    return ClientOperationId("$base-initial-plan")
}

internal fun initialPlanAfterJob(base: String, jobId: String): ClientOperationId {
    return initialPlanRecoveryOperationId(
        base = base,
        sourceKind = "job",
        sourceId = jobId,
    )
}

internal fun initialPlanAfterCommand(base: String, commandId: String): ClientOperationId {
    return initialPlanRecoveryOperationId(
        base = base,
        sourceKind = "command",
        sourceId = commandId,
    )
}

private fun initialPlanRecoveryOperationId(
    base: String,
    sourceKind: String,
    sourceId: String,
): ClientOperationId {
    // NUL separators keep each field's boundary in the hashed text, so moving characters between
    // fields changes the input.
    val input = "$base\u0000initial-plan-recovery\u0000$sourceKind\u0000$sourceId"
    val digest = MessageDigest.getInstance("SHA-256").digest(input.toByteArray(Charsets.UTF_8))
    return ClientOperationId(
        value = "album-plan-" + buildString(digest.size * 2) {
            digest.forEach { byte ->
                val value = byte.toInt() and 0xff
                // Example: byte -85 masks to 171, giving 'a' from 171 ushr 4 = 10 and 'b' from 171
                // and 15 = 11.
                append(HEX_DIGITS[value ushr 4])
                append(HEX_DIGITS[value and 0x0f])
            }
        },
    )
}

private const val HEX_DIGITS = "0123456789abcdef"
