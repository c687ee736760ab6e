/*
 * Names the job states; the lowercased name fills CreationJob.rawStatus by default, and UNKNOWN
 * makes the job read-only.
 */
package me.quanebex.colorprism2.creation.api

enum class CreationJobStatus {
    QUEUED,
    RUNNING,
    CANCEL_REQUESTED,
    RECONCILING,
    SUCCEEDED,
    FAILED,
    CANCELED,
    UNKNOWN
}
