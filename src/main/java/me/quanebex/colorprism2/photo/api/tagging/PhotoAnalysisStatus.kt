/*
 * Enumerates the six analysis statuses, including continuing without analysis.
 */
package me.quanebex.colorprism2.photo.api.tagging

enum class PhotoAnalysisStatus {
    WAITING,
    RUNNING,
    SUCCEEDED,
    FAILED,
    CONTINUED_WITHOUT_ANALYSIS,
    NOT_APPLICABLE,
}
