/*
 * Turns raw stored strings into a checkpoint load result, and writes snapshot values back through
 * the typed SharedPreferences editor calls. decodeVersionCritiqueCheckpoint maps an all-null
 * record to Missing, any missing, blank or malformed field to Corrupt, and otherwise rebuilds a
 * full checkpoint for the given version. putCheckpointValue serves the rollback in the store's
 * clear.
 */
@file:JvmName("VersionCritiqueCheckpointStoreKt")

package me.quanebex.colorprism2.feature.creations

import android.content.SharedPreferences
import me.quanebex.colorprism2.creation.api.ClientOperationId
import me.quanebex.colorprism2.creation.api.CreationVersion
import me.quanebex.colorprism2.creation.api.VersionCritiquePurpose
import me.quanebex.colorprism2.creation.api.VersionCritiqueQuote
import me.quanebex.colorprism2.creation.api.VersionCritiqueQuoteReadiness
import java.time.OffsetDateTime

/**
 * Null, empty or whitespace-only values throw, and the caller's runCatching turns that into
 * Corrupt.
 */
private fun requiredCheckpointValue(value: String?): String {
    return value?.takeIf { it.isNotBlank() } ?: throw IllegalArgumentException("Missing checkpoint field")
}

internal fun decodeVersionCritiqueCheckpoint(
    sourceVersion: CreationVersion,
    record: VersionCritiqueCheckpointRecord,
): VersionCritiqueCheckpointLoadResult {
    // A record with some fields set and others null is Corrupt, not Missing, because
    // requiredCheckpointValue rejects the nulls.
    if (
        record.stage == null &&
        record.quoteId == null &&
        record.quoteExpiresAt == null &&
        record.policyVersion == null &&
        record.clientOperationId == null
    ) return VersionCritiqueCheckpointLoadResult.Missing
    return runCatching {
        // valueOf needs the exact enum name, so a lower-case "started" fails.
        val stage = VersionCritiqueCheckpointStage.valueOf(
            requiredCheckpointValue(record.stage),
        )
        val quoteId = requiredCheckpointValue(record.quoteId)
        val quoteExpiresAt = requiredCheckpointValue(record.quoteExpiresAt)
        // Parsed only to check the offset date-time format, so a value without an offset fails;
        // the original string is what the quote keeps.
        OffsetDateTime.parse(quoteExpiresAt)
        val policyVersion = requiredCheckpointValue(record.policyVersion)
        val clientOperationId = requiredCheckpointValue(record.clientOperationId)
        // A policy version with leading or trailing spaces, such as " p1", counts as Corrupt
        // instead of being trimmed.
        require(policyVersion == policyVersion.trim())
        // Only the quote id and expiry come from storage; the version fields come from
        // sourceVersion, and purpose, readiness and processing fields are fixed values.
        VersionCritiqueCheckpointLoadResult.Valid(
            VersionCritiqueCheckpoint(
                sourceVersionId = sourceVersion.id,
                sourceVersionSha256 = sourceVersion.sha256,
                quote = VersionCritiqueQuote(
                    id = quoteId,
                    versionId = sourceVersion.id,
                    versionSha256 = sourceVersion.sha256,
                    purpose = VersionCritiquePurpose.CRITIQUE,
                    rawPurpose = "critique",
                    readiness = VersionCritiqueQuoteReadiness.READY,
                    rawReadiness = "ready",
                    externalProcessingPurposes = setOf("version_critique"),
                    sendsMediaToExternalProvider = true,
                    expiresAt = quoteExpiresAt,
                ),
                policyVersion = policyVersion,
                clientOperationId = ClientOperationId(clientOperationId),
                stage = stage,
            ),
        )
    }.getOrDefault(VersionCritiqueCheckpointLoadResult.Corrupt)
}

/**
 * Chooses the typed put from the value's runtime type; null removes the key, and any other type
 * throws IllegalStateException.
 */
internal fun SharedPreferences.Editor.putCheckpointValue(key: String, value: Any?) {
    when (value) {
        is String -> putString(key, value)
        is Boolean -> putBoolean(key, value)
        is Int -> putInt(key, value)
        is Long -> putLong(key, value)
        is Float -> putFloat(key, value)
        is Set<*> -> {
            // Assumes the set came from a string-set preference, the only set type
            // SharedPreferences stores.
            @Suppress("UNCHECKED_CAST")
            putStringSet(key, value as Set<String>)
        }
        null -> remove(key)
        else -> error("Unsupported SharedPreferences value for critique checkpoint")
    }
}
