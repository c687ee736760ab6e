/*
 * Suspending contract to quote, retry and re-read a creation job, each outcome wrapped in
 * CreationResult.
 */
package me.quanebex.colorprism2.creation.api

interface GenerationRecoveryRepository {
    suspend fun requestRecoveryQuote(jobId: JobId): CreationResult<GenerationRecoveryQuote>

    suspend fun retry(request: GenerationRecoveryRequest): CreationResult<CreationJob>

    suspend fun getJob(jobId: JobId): CreationResult<CreationJob>
}
