/*
 * Hands the critique holder's collapse method over as a plain callback.
 */
package me.quanebex.colorprism2.feature.creations

internal fun collapseCritique(holder: VersionCritiqueStateHolder): () -> Unit = holder::collapse
