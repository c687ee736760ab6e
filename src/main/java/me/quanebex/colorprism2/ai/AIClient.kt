/*
 * Contract for sending one or many AI requests and for watching provider status as a stream.
 */
package me.quanebex.colorprism2.ai

import kotlinx.coroutines.flow.Flow

interface AIClient {
    suspend fun complete(req: AIRequest): AIResponse
    suspend fun completeAll(reqs: List<AIRequest>): List<AIResponse>

    fun capabilityReport(): Flow<List<ProviderStatus>>

}
