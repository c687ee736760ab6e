package me.quanebex.colorprism2.creation.api

/** Request used to submit a version-edit job against a quote. */
data class VersionEditSubmitRequest(
    val versionId: VersionId,
    val quoteId: String,
    val expectedVersionSha256: String,
    val windowInMillis: Long,
    val windowOutMillis: Long,
    val clientOperationId: ClientOperationId,
)
