/*
 * Describes one session job's status and stage, with optional failure details, a retryable flag
 * defaulting to false, and a user action.
 */
package me.quanebex.colorprism2.creation.api

data class CreationSessionJob(
    val id: JobId,
    val status: CreationSessionJobStatus,
    val stage: String?,
    val failureCode: String? = null,
    val failureMessage: String? = null,
    val retryable: Boolean = false,
    val userAction: String? = null,
)
