/*
 * Builds creation input from an upload state and returns null unless every check passes. The
 * server asset ids keep the order of the assets list.
 */
@file:JvmName("AlbumUploadRepositoryKt")

package me.quanebex.colorprism2.creation.api

/** Creation input, available only when the upload and every selected asset are READY. */
val AlbumUploadState.creationContext: AlbumCreationContext?
    get() {
        if (status != AlbumUploadStatus.READY) return null
        val contextId = sessionId?.takeIf { it.isNotBlank() } ?: return null
        val contextVersion = sessionVersion?.takeIf { it >= 1 } ?: return null
        val grantId = consentGrantId?.takeIf { it.isNotBlank() } ?: return null
        if (assets.isEmpty() || assets.any { it.status != AlbumUploadAssetStatus.READY }) return null
        // If any asset has a missing or blank server id, the return inside map exits the whole
        // getter with null.
        val serverAssetIds = assets.map { it.serverAssetId?.takeIf { id -> id.isNotBlank() } ?: return null }
        // Rejects duplicates, so two assets sharing one server id give null.
        if (serverAssetIds.distinct().size != serverAssetIds.size) return null
        return AlbumCreationContext(
            sessionId = contextId,
            sessionVersion = contextVersion,
            orderedAssetIds = serverAssetIds,
            consentGrantId = grantId
        )
    }
