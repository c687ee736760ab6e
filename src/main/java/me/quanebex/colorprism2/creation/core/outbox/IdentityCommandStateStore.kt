/*
 * Declares two suspending, time-stamped operations: one pauses, the other resumes and returns
 * strings.
 */
package me.quanebex.colorprism2.creation.core.outbox

internal interface IdentityCommandStateStore {
    suspend fun pauseForIdentity(nowEpochMillis: Long)
    suspend fun resumeAfterIdentity(nowEpochMillis: Long): List<String>
}
