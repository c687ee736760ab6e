package me.quanebex.colorprism2.creation.core.export

import java.io.InputStream
import me.quanebex.colorprism2.creation.api.VersionId

/**
 * Provides access to artifact bytes identified by a version ID and SHA-256 hash.
 */
public interface ExportArtifactSource {
    /**
     * Opens the artifact with [sha256] for [versionId].
     */
    public suspend fun open(
        versionId: VersionId,
        sha256: String,
    ): InputStream
}
