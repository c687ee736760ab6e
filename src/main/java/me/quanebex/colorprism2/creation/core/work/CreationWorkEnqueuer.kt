/*
 * Accepts one work request spec to enqueue; it is the scheduler's only outlet.
 */
package me.quanebex.colorprism2.creation.core.work

internal interface CreationWorkEnqueuer {
    suspend fun enqueue(spec: CreationWorkRequestSpec)
}
