package me.quanebex.colorprism2.creation.core.repository

import kotlinx.serialization.Serializable
import me.quanebex.colorprism2.creation.api.ProjectAsset
import me.quanebex.colorprism2.creation.api.ProjectAssetId
import me.quanebex.colorprism2.creation.api.ProjectAssetIngestStatus
import me.quanebex.colorprism2.creation.api.ProjectAssetMediaType

/**
 * Maps cached assets to and from a serializable form, storing enums as plain strings so a renamed
 * or removed constant cannot stop a cached entry from decoding.
 */
internal object CreationCacheCodec {
    /**
     * hasAudio has a default, so cached JSON that lacks that key still decodes, as null; the other
     * fields have no defaults and must be present.
     */
    @Serializable
    private data class AssetPayload(
        val id: String,
        val mediaType: String,
        val rawMediaType: String,
        val ingestStatus: String,
        val rawIngestStatus: String,
        val mimeType: String,
        val width: Int?,
        val height: Int?,
        val durationMillis: Long?,
        val hasAudio: Boolean? = null,
    ) {
        // Enum names that no longer resolve fall back to UNKNOWN; the raw strings are kept alongside.
        fun toDomain(): ProjectAsset =
            ProjectAsset(
                ProjectAssetId(id),
                runCatching { ProjectAssetMediaType.valueOf(mediaType) }
                    .getOrDefault(ProjectAssetMediaType.UNKNOWN),
                rawMediaType,
                runCatching { ProjectAssetIngestStatus.valueOf(ingestStatus) }
                    .getOrDefault(ProjectAssetIngestStatus.UNKNOWN),
                rawIngestStatus,
                mimeType,
                width,
                height,
                durationMillis,
                hasAudio,
            )
    }

}
