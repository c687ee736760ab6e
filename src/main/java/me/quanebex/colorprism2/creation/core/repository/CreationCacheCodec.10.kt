package me.quanebex.colorprism2.creation.core.repository

import kotlinx.serialization.Serializable
import me.quanebex.colorprism2.creation.api.MessageId
import me.quanebex.colorprism2.creation.api.MessageReference
import me.quanebex.colorprism2.creation.api.PendingProposal
import me.quanebex.colorprism2.creation.api.ProjectAssetId
import me.quanebex.colorprism2.creation.api.ProposalId
import me.quanebex.colorprism2.creation.api.SceneId
import me.quanebex.colorprism2.creation.api.VersionId

internal object CreationCacheCodec {

    /**
     * sceneRevision defaults to null, so non-scene payloads may omit it.
     */
    @Serializable
    private data class ReferencePayload(
        val type: String,
        val targetId: String,
        val sceneRevision: Long? = null,
    ) {
        /**
         * A "scene" payload without sceneRevision throws IllegalArgumentException from
         * requireNotNull. Any other unrecognised type becomes Unknown after a leading "unknown:"
         * is stripped, so "unknown:x" and "x" both give Unknown("x", targetId).
         */
        fun toDomain(): MessageReference = when (type) {
            "scene" -> MessageReference.Scene(SceneId(targetId), requireNotNull(sceneRevision))
            "asset" -> MessageReference.Asset(ProjectAssetId(targetId))
            "version" -> MessageReference.Version(VersionId(targetId))
            "message" -> MessageReference.Message(MessageId(targetId))
            else -> MessageReference.Unknown(type.removePrefix("unknown:"), targetId)
        }
    }

    @Serializable
    private data class ProposalPayload(
        val id: String,
        val kind: String,
        val baseRevision: Long,
        val reason: String,
        val operationTypes: List<String>,
        val rawStatus: String,
    ) {
        /**
         * Only id is wrapped. The other fields pass through unchecked.
         */
        fun toDomain(): PendingProposal = PendingProposal(
            id = ProposalId(id),
            kind = kind,
            baseRevision = baseRevision,
            reason = reason,
            operationTypes = operationTypes,
            rawStatus = rawStatus,
        )
    }
}
