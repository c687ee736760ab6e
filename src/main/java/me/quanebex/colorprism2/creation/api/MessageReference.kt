/*
 * Describes what a message can point at: an asset, another message, a scene at a given revision, a
 * version, or an unrecognised type. Every variant exposes its wrapped id string as stableTargetId,
 * along with a read-only flag and an optional scene revision. Callers can therefore handle any
 * reference through the interface alone, without matching on the variant.
 */
package me.quanebex.colorprism2.creation.api

sealed interface MessageReference {
    val stableTargetId: String
    val isReadOnly: Boolean
    val sceneRevision: Long?

    data class Asset(
        val assetId: ProjectAssetId,
    ) : MessageReference {
        override val stableTargetId: String = assetId.value
        override val isReadOnly: Boolean = false
        override val sceneRevision: Long? = null
    }

    data class Message(
        val messageId: MessageId,
    ) : MessageReference {
        override val stableTargetId: String = messageId.value
        override val isReadOnly: Boolean = false
        override val sceneRevision: Long? = null
    }

    data class Scene(
        val sceneId: SceneId,
        val revision: Long,
    ) : MessageReference {
        override val stableTargetId: String = sceneId.value
        override val isReadOnly: Boolean = false
        /**
         * This narrows the nullable property to non-null, because Scene is the only variant that
         * carries a revision; all the others return null.
         */
        override val sceneRevision: Long = revision
    }

    data class Version(
        val versionId: VersionId,
    ) : MessageReference {
        override val stableTargetId: String = versionId.value
        override val isReadOnly: Boolean = false
        override val sceneRevision: Long? = null
    }

    /**
     * Unknown is the only variant marked read-only, and rawType holds the unrecognised type text
     * as received.
     */
    data class Unknown(
        val rawType: String,
        override val stableTargetId: String,
    ) : MessageReference {
        override val isReadOnly: Boolean = true
        override val sceneRevision: Long? = null
    }
}
