/*
 * Retry input naming the source job, a recovery quote id and a client operation id.
 */
package me.quanebex.colorprism2.creation.api

data class GenerationRecoveryRequest(
    val sourceJobId: JobId,
    val recoveryQuoteId: String,
    val clientOperationId: ClientOperationId,
    val sourceJob: CreationJob? = null,
)
