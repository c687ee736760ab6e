/*
 * Asks for an export operation's destination, giving its kind, action label and MIME type.
 */
package me.quanebex.colorprism2.creation.api

data class VersionExportDestinationPrompt(
    val operationId: ExportOperationId,
    val destinationKind: ExportDestinationKind,
    val actionLabel: String,
    val mimeType: String,
)
