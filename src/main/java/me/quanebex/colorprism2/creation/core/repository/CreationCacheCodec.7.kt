package me.quanebex.colorprism2.creation.core.repository

import kotlinx.serialization.Serializable
import me.quanebex.colorprism2.creation.api.ClientOperationId
import me.quanebex.colorprism2.creation.api.MessageId
import me.quanebex.colorprism2.creation.api.MessageRole
import me.quanebex.colorprism2.creation.api.WorkspaceMessage

/**
 * Private payload classes keep the serialized cache shape apart from the domain types it is read
 * into.
 */
object CreationCacheCodec {
    @Serializable
    private class JobPayload

    @Serializable
    private data class MessagePayload(
        val id: String,
        val role: String,
        val rawRole: String,
        val content: String,
        val references: List<ReferencePayload>,
        val clientOperationId: String?,
        val createdAt: String,
    ) {
        // Unrecognized role names map to UNKNOWN; the stored value stays available in rawRole.
        fun toDomain(): WorkspaceMessage = WorkspaceMessage(
            id = MessageId(id),
            role = runCatching { MessageRole.valueOf(role) }.getOrDefault(MessageRole.UNKNOWN),
            rawRole = rawRole,
            content = content,
            assetReferences = references.map { it.toDomain() },
            clientOperationId = clientOperationId?.let(::ClientOperationId),
            createdAt = createdAt,
        )
    }
}
