/*
 * Models media attached to an idea as a closed set of four reference kinds, each keeping the
 * parsed media type next to the raw type string. Each kind prefixes its stableIdentity with its
 * own tag, so equal ids from different sources never collide.
 */
package me.quanebex.colorprism2.creation.api

sealed interface IdeaMediaReference {
    val mediaType: IdeaMediaType
    val rawMediaType: String
    val stableIdentity: String
    val isReadOnly: Boolean

    data class CuratedPreview(
        val previewKey: String,
        override val mediaType: IdeaMediaType,
        override val rawMediaType: String,
    ) : IdeaMediaReference {
        /**
         * Read-only exactly when the media type was not recognized; CatalogMedia and PrivateAsset
         * repeat this rule.
         */
        override val isReadOnly: Boolean
            get() = mediaType == IdeaMediaType.UNKNOWN
        override val stableIdentity: String
            get() = "curated_preview:$previewKey"
    }

    data class CatalogMedia(
        val storyId: String,
        val cardId: String,
        val mediaUrl: String,
        override val mediaType: IdeaMediaType,
        override val rawMediaType: String,
    ) : IdeaMediaReference {
        override val isReadOnly: Boolean
            get() = mediaType == IdeaMediaType.UNKNOWN
        /**
         * Built from storyId and cardId only, so a changed mediaUrl keeps the same identity.
         */
        override val stableIdentity: String
            get() = "catalog_media:$storyId:$cardId"
    }

    data class PrivateAsset(
        val assetId: String,
        override val mediaType: IdeaMediaType,
        override val rawMediaType: String,
    ) : IdeaMediaReference {
        override val isReadOnly: Boolean
            get() = mediaType == IdeaMediaType.UNKNOWN
        override val stableIdentity: String
            get() = "private_asset:$assetId"
    }

    data class Unknown(
        val rawType: String,
        val stableTargetId: String,
        override val mediaType: IdeaMediaType,
        override val rawMediaType: String,
    ) : IdeaMediaReference {
        /**
         * Always read-only, whatever mediaType holds.
         */
        override val isReadOnly: Boolean = true
        override val stableIdentity: String
            get() = "unknown:$rawType:$stableTargetId"
    }
}
