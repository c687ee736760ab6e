/*
 * Stores composer drafts keyed by project ID in a Room database. Load, save and delete pass the
 * project ID string to the DAO, and drafts are mapped to and from ComposerDraftEntity rows. The
 * optional MessageReference is flattened into four nullable columns: type tag, target ID, scene
 * revision and raw type. It is rebuilt on load, and unrecognised tags are kept as Unknown
 * references. Instances come only from open and close the database in close.
 */
package me.quanebex.colorprism2.creation.core.composer

import android.content.Context
import androidx.room.Room
import java.io.Closeable
import me.quanebex.colorprism2.creation.api.ComposerDraft
import me.quanebex.colorprism2.creation.api.ComposerDraftStore
import me.quanebex.colorprism2.creation.api.MessageId
import me.quanebex.colorprism2.creation.api.MessageReference
import me.quanebex.colorprism2.creation.api.ProjectAssetId
import me.quanebex.colorprism2.creation.api.ProjectId
import me.quanebex.colorprism2.creation.api.SceneId
import me.quanebex.colorprism2.creation.api.VersionId

public class RoomComposerDraftStore private constructor(
    private val database: ComposerDraftDatabase,
) : ComposerDraftStore, Closeable {
    private val dao = database.dao()

    override suspend fun load(projectId: ProjectId): ComposerDraft? {
        // Returns null when the DAO finds no row for this project.
        return dao.load(projectId.value)?.toDraft()
    }

    override suspend fun save(draft: ComposerDraft) {
        // A blank project ID throws IllegalArgumentException before anything is written; load and
        // delete make no such check.
        require(draft.projectId.value.isNotBlank()) { "Project ID must not be blank" }
        dao.save(draft.toEntity())
    }

    override suspend fun delete(projectId: ProjectId) {
        dao.delete(projectId.value)
    }

    override fun close() {
        database.close()
    }

    private fun ComposerDraft.toEntity(): ComposerDraftEntity {
        // For a null reference all four reference columns are stored as null.
        val encodedReference = reference.encode()
        return ComposerDraftEntity(
            projectId = projectId.value,
            text = text,
            referenceType = encodedReference.type,
            referenceTargetId = encodedReference.targetId,
            sceneRevision = encodedReference.sceneRevision,
            referenceRawType = encodedReference.rawType,
        )
    }

    private fun ComposerDraftEntity.toDraft(): ComposerDraft {
        return ComposerDraft(
            projectId = ProjectId(projectId),
            text = text,
            reference = decodeReference(),
        )
    }

    /**
     * Each subtype stores its ID in targetId; only Scene fills sceneRevision and only Unknown
     * fills rawType. Example: Scene("s1", revision 3) becomes type "scene", target "s1", revision
     * 3 and raw type null.
     */
    private fun MessageReference?.encode(): EncodedReference {
        return when (this) {
            null -> EncodedReference()
            is MessageReference.Scene -> EncodedReference(
                type = TYPE_SCENE,
                targetId = sceneId.value,
                sceneRevision = revision,
            )
            is MessageReference.Message -> EncodedReference(
                type = TYPE_MESSAGE,
                targetId = messageId.value,
            )
            is MessageReference.Asset -> EncodedReference(
                type = TYPE_ASSET,
                targetId = assetId.value,
            )
            is MessageReference.Version -> EncodedReference(
                type = TYPE_VERSION,
                targetId = versionId.value,
            )
            is MessageReference.Unknown -> EncodedReference(
                type = TYPE_UNKNOWN,
                targetId = stableTargetId,
                rawType = rawType,
            )
        }
    }

    private fun ComposerDraftEntity.decodeReference(): MessageReference? {
        // A null type column means no reference, whatever the other columns hold.
        val type = referenceType ?: return null
        // A null target ID becomes an empty string instead of failing.
        val targetId = referenceTargetId.orEmpty()
        // Tags not listed here, such as "sticker" with no raw type, decode as Unknown with raw
        // type "sticker", so such rows still load.
        return when (type) {
            TYPE_SCENE -> {
                val revision = sceneRevision
                // A scene row without a revision cannot rebuild Scene, so it falls back to Unknown
                // with raw type "scene" and the stored target ID.
                if (revision == null) {
                    MessageReference.Unknown(rawType = type, stableTargetId = targetId)
                } else {
                    MessageReference.Scene(
                        sceneId = SceneId(targetId),
                        revision = revision,
                    )
                }
            }

            TYPE_MESSAGE -> MessageReference.Message(
                messageId = MessageId(targetId),
            )

            TYPE_ASSET -> MessageReference.Asset(
                assetId = ProjectAssetId(targetId),
            )

            TYPE_VERSION -> MessageReference.Version(
                versionId = VersionId(targetId),
            )

            // Unknown(rawType "poll", stableTargetId "x") is stored under type "unknown" with raw
            // type "poll" and decodes back to the same values; a null raw-type column yields
            // "unknown".
            TYPE_UNKNOWN -> MessageReference.Unknown(
                rawType = referenceRawType ?: type,
                stableTargetId = targetId,
            )

            else -> MessageReference.Unknown(
                rawType = referenceRawType ?: type,
                stableTargetId = targetId,
            )
        }
    }

    private data class EncodedReference(
        val type: String? = null,
        val targetId: String? = null,
        val sceneRevision: Long? = null,
        val rawType: String? = null,
    )

    public companion object {
        @JvmStatic
        public fun open(context: Context, databaseName: String): RoomComposerDraftStore {
            require(databaseName.isNotBlank()) { "Composer draft database name must not be blank" }
            // The database is built on the application context, not on the context passed in.
            val applicationContext = context.applicationContext
            val database = Room.databaseBuilder(
                context = applicationContext,
                klass = ComposerDraftDatabase::class.java,
                name = databaseName,
            ).build()
            return RoomComposerDraftStore(database)
        }

        /**
         * These strings are the stored values of the type column; renaming one makes older rows
         * with the old value decode as Unknown.
         */
        private const val TYPE_SCENE = "scene"
        private const val TYPE_MESSAGE = "message"
        private const val TYPE_ASSET = "asset"
        private const val TYPE_VERSION = "version"
        private const val TYPE_UNKNOWN = "unknown"
    }
}
