package me.quanebex.colorprism2.creation.api

/** What a READY album upload hands to the creation session: its session, version, assets and consent. */
data class AlbumCreationContext(
    val sessionId: String,
    val sessionVersion: Long,
    val orderedAssetIds: List<String>,
    val consentGrantId: String,
)
