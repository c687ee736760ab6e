/*
 * Categories for the ways resolving media metadata can fail.
 */
package me.quanebex.colorprism2.photo.core

enum class MediaMetadataFailure {
    INVALID_SOURCE,
    ACCESS_REVOKED,
    TEMPORARILY_UNAVAILABLE,
    SOURCE_UNAVAILABLE,
}
