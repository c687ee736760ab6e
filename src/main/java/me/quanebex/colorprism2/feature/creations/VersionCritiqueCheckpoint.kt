/*
 * Captures a critique in progress: the source version and its SHA-256 hash, the quote, the policy
 * version, the client operation id and the stage.
 */
package me.quanebex.colorprism2.feature.creations

import me.quanebex.colorprism2.creation.api.ClientOperationId
import me.quanebex.colorprism2.creation.api.VersionCritiqueQuote
import me.quanebex.colorprism2.creation.api.VersionId

/**
 * Every field is required and non-null, unlike the string-only stored record.
 */
data class VersionCritiqueCheckpoint(
    val sourceVersionId: VersionId,
    val sourceVersionSha256: String,
    val quote: VersionCritiqueQuote,
    val policyVersion: String,
    val clientOperationId: ClientOperationId,
    val stage: VersionCritiqueCheckpointStage,
)
