package me.quanebex.colorprism2.creation.core.repository

import kotlinx.serialization.Serializable
import me.quanebex.colorprism2.creation.api.PreviewJobContext

object CreationCacheCodec {
    // Serializable payload holding preview job identifiers, convertible to the domain type.
    @Serializable
    private data class PreviewContextPayload(
        val previewId: String,
        val quoteId: String,
        val sceneId: String,
        val revisionId: String,
        val clientOperationId: String,
    ) {
        /**
         * Arguments are passed by position and all are Strings, so reordering either parameter
         * list silently swaps identifiers.
         */
        fun toDomain(): PreviewJobContext =
            PreviewJobContext(previewId, quoteId, sceneId, revisionId, clientOperationId)
    }
}
