/*
 * Holds one immutable snapshot of the version-edit screen: a phase and source version, plus
 * optional results that stay null until set.
 */
package me.quanebex.colorprism2.feature.creations

import me.quanebex.colorprism2.creation.api.ClientOperationId
import me.quanebex.colorprism2.creation.api.CreationFailure
import me.quanebex.colorprism2.creation.api.CreationJob
import me.quanebex.colorprism2.creation.api.CreationVersion
import me.quanebex.colorprism2.creation.api.VersionEditQuote
import me.quanebex.colorprism2.creation.api.VersionId

data class VersionEditUiState(
    val phase: VersionEditPhase,
    val sourceVersion: CreationVersion,
    val selectedWindowInMillis: Long? = null,
    val selectedWindowOutMillis: Long? = null,
    val quote: VersionEditQuote? = null,
    val job: CreationJob? = null,
    val failure: CreationFailure? = null,
    val stableClientOperationId: ClientOperationId? = null,
) {
    /**
     * Read from sourceVersion on each access, so it cannot drift from it.
     */
    val sourceVersionId: VersionId
        get() = sourceVersion.id
    val sourceVersionSha256: String
        get() = sourceVersion.sha256
}
