/*
 * States a version critique can report, from PENDING through SUCCEEDED or FAILED.
 */
package me.quanebex.colorprism2.creation.api

enum class VersionCritiqueStatus {
    PENDING,
    RUNNING,
    SUCCEEDED,
    FAILED,
    UNKNOWN,
}
