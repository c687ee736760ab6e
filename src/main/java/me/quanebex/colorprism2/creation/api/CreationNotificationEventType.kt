/*
 * Lists the job outcomes a creation notification reports, plus UNKNOWN.
 */
package me.quanebex.colorprism2.creation.api

enum class CreationNotificationEventType {
    JOB_SUCCEEDED,
    JOB_FAILED,
    JOB_CANCELED,
    UNKNOWN,
}
