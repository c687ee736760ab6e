/*
 * Phases of one continue-from-version request, set by VersionContinueStateHolder.
 */
package me.quanebex.colorprism2.feature.creations

enum class VersionContinuePhase { IDLE, SUBMITTING, SUCCEEDED, CONFLICT, FAILED }
