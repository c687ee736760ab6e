/*
 * Holds an artifact id plus optional content metadata, where any field besides the id may be null
 * when unknown.
 */
package me.quanebex.colorprism2.creation.api

data class SceneCandidateArtifactIdentity(
    val id: String,
    val sha256: String? = null,
    val objectKey: String? = null,
    val objectVersion: String? = null,
    val contentLength: Long? = null,
    val mimeType: String? = null,
    val durationMillis: Long? = null,
    val width: Int? = null,
    val height: Int? = null,
)
