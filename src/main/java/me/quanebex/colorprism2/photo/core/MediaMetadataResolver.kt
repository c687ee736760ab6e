/*
 * Contract for turning a source URI string into metadata or a categorized failure.
 */
package me.quanebex.colorprism2.photo.core

interface MediaMetadataResolver {
    suspend fun resolve(sourceUri: String): MediaMetadataResult
}
