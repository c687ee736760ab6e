/*
 * Names why preparing version feedback failed; storage is the only case.
 */
package me.quanebex.colorprism2.feature.creations

enum class VersionFeedbackFailure {
    STORAGE_UNAVAILABLE,
}
