/*
 * Declares a suspending fetch of a capability snapshot, wrapped in CreationResult.
 */
package me.quanebex.colorprism2.creation.api

interface CapabilityRepository {
    suspend fun fetch(): CreationResult<CapabilitySnapshot>
}
