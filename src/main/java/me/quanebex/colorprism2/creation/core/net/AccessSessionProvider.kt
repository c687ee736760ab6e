package me.quanebex.colorprism2.creation.core.net

/** Supplies one immutable access-token generation for one logical operation. */
interface AccessSessionProvider {
    /**
     * Non-suspending. Callers take one session per operation and pass that same instance to
     * refreshAfter or markRevoked, which compare by generation.
     */
    fun current(): AccessSession?

    /**
     * Coalesces lazy establishment by callers that started with the same non-authentic `null`
     * bearer. Unlike [refreshAfter], this does not invalidate any existing token.
     */
    suspend fun establish(): AccessSession? = current()

    /**
     * Coalesces concurrent refreshes by authenticated generation. A caller either receives the token
     * rotated for the rejected generation or the generation that another request already rotated.
     */
    suspend fun refreshAfter(rejected: AccessSession): AccessSession?

    /**
     * Permanently revokes the exact rejected currently authenticated generation. A newer session is
     * never reported revoked by a stale caller.
     */
    suspend fun markRevoked(rejected: AccessSession): Boolean
}
