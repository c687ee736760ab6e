/*
 * Stage recorded by a critique checkpoint: still submitting, or already started.
 */
package me.quanebex.colorprism2.feature.creations

enum class VersionCritiqueCheckpointStage { SUBMITTING, STARTED }
