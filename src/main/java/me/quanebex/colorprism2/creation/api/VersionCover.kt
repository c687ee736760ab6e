package me.quanebex.colorprism2.creation.api

/** 成片封面。 */
data class VersionCover(
    val versionId: VersionId,
    val bytes: ByteArray,
    val mimeType: String,
    val policyVersion: String,
)
