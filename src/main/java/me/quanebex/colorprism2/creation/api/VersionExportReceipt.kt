package me.quanebex.colorprism2.creation.api

/** Receipt for an exported version. */
data class VersionExportReceipt(
    val versionId: VersionId,
    val sha256: String,
    val uri: String,
    val confirmationText: String,
)
