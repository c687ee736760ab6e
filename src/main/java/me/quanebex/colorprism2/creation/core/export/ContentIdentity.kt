/*
 * Pairs a content's byte count with its SHA-256 digest string.
 */
package me.quanebex.colorprism2.creation.core.export

internal data class ContentIdentity(
    val byteCount: Long,
    val sha256: String,
)
