/*
 * Wraps the asset id string so the compiler keeps it apart from other strings.
 */
package me.quanebex.colorprism2.creation.api

@JvmInline
value class ProjectAssetId(val value: String)
