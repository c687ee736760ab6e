/*
 * Six execution states from QUEUED to CANCELED, plus UNKNOWN; SceneExecution lowercases these
 * names.
 */
package me.quanebex.colorprism2.creation.api

enum class SceneExecutionStatus {
    QUEUED,
    RUNNING,
    REUSED,
    SUCCEEDED,
    FAILED,
    CANCELED,
    UNKNOWN,
}
