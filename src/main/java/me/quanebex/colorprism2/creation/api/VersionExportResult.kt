/*
 * Models export outcomes as a closed set: saved with a receipt, waiting on a destination prompt,
 * or failed with a string code and a retry flag.
 */
package me.quanebex.colorprism2.creation.api

sealed interface VersionExportResult {
    data class Saved(
        val receipt: VersionExportReceipt,
    ) : VersionExportResult

    data class NeedsDestination(
        val prompt: VersionExportDestinationPrompt,
    ) : VersionExportResult

    data class Failed(
        val code: String,
        val retryable: Boolean,
    ) : VersionExportResult
}
