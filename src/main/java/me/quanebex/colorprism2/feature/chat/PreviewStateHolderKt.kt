@file:JvmName("PreviewStateHolderKt")

package me.quanebex.colorprism2.feature.chat

import java.security.MessageDigest

import me.quanebex.colorprism2.creation.api.DraftScene
import me.quanebex.colorprism2.creation.api.PreviewQuote
import me.quanebex.colorprism2.creation.api.PreviewQuoteReadiness

/** SHA-256 over scene metadata and primary-visual bindings; visual bytes are never read. */
fun DraftScene.previewVisualFingerprint(): String {
    val material = buildString {
        // A NUL after each field keeps adjacent values from merging, so "ab"+"c" and "a"+"bc" hash
        // differently.
        fun field(value: Any?) = append(value).append('\u0000')
        field(title)
        field(description)
        field(targetDurationMillis)
        field(sourceMode.name)
        field(generationMode.name)
        field(providerInputMode?.name.orEmpty())
        field(motionPrompt.orEmpty())
        bindings
            .filter { it.role == "primary_visual" }
            .sortedBy { it.position }
            .forEach { binding ->
                append(binding.id).append('|')
                append(binding.assetId).append('|')
                append(binding.role).append('|')
                append(binding.position).append('|')
                // Missing source bounds are written as -1 so every binding keeps the same field
                // layout.
                append(binding.sourceInMillis ?: -1L).append('|')
                append(binding.sourceOutMillis ?: -1L).append('\u0000')
            }
    }
    // toByteArray encodes UTF-8; the result is 64 lowercase hex characters.
    return MessageDigest.getInstance("SHA-256")
        .digest(material.toByteArray())
        .joinToString(separator = "") { "%02x".format(it) }
}

/**
 * Authorization is allowed only when the quote is blocked solely by required consent for
 * external preview generation over a non-empty, distinct set of at most 70 assets.
 */
fun PreviewQuote.canAuthorizePreview(): Boolean {
    // BLOCKED with no listed issues is refused rather than treated as consent-only.
    if (readiness != PreviewQuoteReadiness.BLOCKED || blockingIssues.isEmpty()) return false
    if (!blockingIssues.all { it.code == "consent_required" }) return false
    // Purposes must be exactly one entry; 70 distinct ids pass, while 71 ids or any repeat fail.
    return sendsMediaToExternalProvider &&
        purposes == listOf("preview_generation") &&
        assetIds.isNotEmpty() &&
        assetIds.size <= 70 &&
        assetIds.distinct().size == assetIds.size
}
