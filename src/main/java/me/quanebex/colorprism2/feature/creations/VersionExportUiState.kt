/*
 * Carries immutable UI state for exporting a version; every field has a default, so an empty
 * constructor gives an idle export with no prompt, receipt or failure.
 */
package me.quanebex.colorprism2.feature.creations

import me.quanebex.colorprism2.creation.api.VersionExportDestinationPrompt
import me.quanebex.colorprism2.creation.api.VersionExportReceipt

data class VersionExportUiState(
    val phase: VersionExportPhase = VersionExportPhase.IDLE,
    val prompt: VersionExportDestinationPrompt? = null,
    val receipt: VersionExportReceipt? = null,
    val failureCode: String? = null,
    val retryable: Boolean = false,
    val destinationSelectionCanceled: Boolean = false,
)
