/*
 * Reads, patches and tests the model profile of each role, with every result wrapped in
 * CreationResult.
 */
package me.quanebex.colorprism2.creation.api

interface ModelProfileRepository {
    suspend fun get(role: ModelProfileRole): CreationResult<ModelProfile>

    suspend fun patch(
        role: ModelProfileRole,
        patch: ModelProfilePatch,
    ): CreationResult<ModelProfile>

    /**
     * Unless an implementation overrides it, test always fails with an unknown failure.
     */
    suspend fun test(
        role: ModelProfileRole,
    ): CreationResult<ModelProfileTestResult> = CreationResult.Failure(CreationFailure.Unknown(null))
}
