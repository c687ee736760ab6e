package me.quanebex.colorprism2.creation.core.repository

import kotlinx.serialization.Serializable
import me.quanebex.colorprism2.creation.api.ProjectAssetId
import me.quanebex.colorprism2.creation.api.SceneBinding
import me.quanebex.colorprism2.creation.api.SceneBindingId

internal object CreationCacheCodec {
    /**
     * userLocked defaults to false, so cached payloads lacking that field still decode instead of
     * failing as a missing field.
     */
    @Serializable
    private data class BindingPayload(
        val id: String,
        val assetId: String,
        val role: String,
        val position: Int,
        val sourceInMillis: Long?,
        val sourceOutMillis: Long?,
        val userLocked: Boolean = false,
    ) {
        /**
         * Copies every field straight across; ids are only wrapped, not validated here.
         */
        fun toDomain(): SceneBinding = SceneBinding(
            id = SceneBindingId(id),
            assetId = ProjectAssetId(assetId),
            role = role,
            position = position,
            sourceInMillis = sourceInMillis,
            sourceOutMillis = sourceOutMillis,
            userLocked = userLocked,
        )
    }
}
