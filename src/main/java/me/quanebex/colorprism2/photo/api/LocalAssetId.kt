/*
 * Wraps a string so asset IDs cannot be passed where other strings are expected.
 */
package me.quanebex.colorprism2.photo.api

@JvmInline
value class LocalAssetId(
    val value: String,
)
