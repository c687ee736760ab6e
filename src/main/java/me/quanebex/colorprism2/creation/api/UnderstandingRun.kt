/*
 * Records one understanding run over a session's ordered assets, with its SHA-256 map, consent
 * grant, evidence, model and version identifiers.
 */
package me.quanebex.colorprism2.creation.api

data class UnderstandingRun(
    val id: String,
    val creationSessionId: String,
    val sessionVersion: Long,
    val orderedAssetIds: List<String>,
    val assetSha256Map: Map<String, String>,
    val consentGrantId: String,
    val evidenceIds: List<String>,
    val modelId: String,
    val extractorVersion: String,
    val schemaVersion: String,
    val createdAt: String,
    val completedAt: String,
)
