/*
 * Keeps preview checkpoints in a private SharedPreferences file, one JSON array string per project
 * under a "project_"-prefixed key. load, save and delete each switch to the IO dispatcher and do
 * their preferences reads and writes inside one lock, so saves and deletes on this instance cannot
 * lose each other's entries. save and delete read the current list, drop any entry for the scene,
 * then write back with a synchronous commit. load removes a key whose contents fail to decode.
 */
package me.quanebex.colorprism2.creation.core.repository

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import me.quanebex.colorprism2.creation.api.PreviewCheckpoint
import me.quanebex.colorprism2.creation.api.PreviewCheckpointStore

/**
 * Stores preview checkpoints in SharedPreferences, one JSON list per project.
 *
 * Entries that cannot be decoded are dropped instead of failing the caller.
 */
public class SharedPreferencesPreviewCheckpointStore(
    context: Context,
    preferencesName: String = "colorprism-preview-checkpoints-v1",
) : PreviewCheckpointStore {
    init {
        // A name that is empty or only whitespace throws IllegalArgumentException when the store
        // is constructed.
        require(preferencesName.isNotBlank())
    }

    /**
     * This monitor belongs to one instance, so two stores over the same preferences file do not
     * share it.
     */
    private val lock = Any()
    private val preferences: SharedPreferences =
        context.applicationContext.getSharedPreferences(preferencesName, Context.MODE_PRIVATE)

    override suspend fun load(projectId: String): List<PreviewCheckpoint> = withContext(Dispatchers.IO) {
        // Only the read is locked and decoding happens outside it. A project with no stored key
        // yields an empty list without touching the serializer.
        val raw = synchronized(lock) { preferences.getString(key(projectId), null) } ?: return@withContext emptyList()
        runCatching {
            JSON.decodeFromString(ListSerializer(Payload.serializer()), raw).map { it.toDomain() }
        }.getOrElse {
            // The whole stored list for the project is removed, not just the entry that failed,
            // and the commit result is not checked here.
            synchronized(lock) { preferences.edit().remove(key(projectId)).commit() }
            emptyList()
        }
    }

    override suspend fun save(checkpoint: PreviewCheckpoint) {
        withContext(Dispatchers.IO) {
            // Blank ids throw IllegalArgumentException to the caller before anything is read or
            // written.
            require(checkpoint.projectId.isNotBlank())
            require(checkpoint.sceneId.isNotBlank())
            synchronized(lock) {
                val storageKey = key(checkpoint.projectId)
                // A stored list that fails to decode is treated as empty, so this save replaces it
                // with a one-entry list.
                val current = preferences.getString(storageKey, null)
                    ?.let { raw -> runCatching { JSON.decodeFromString(ListSerializer(Payload.serializer()), raw) }.getOrNull() }
                    .orEmpty()
                // Only one checkpoint is kept per scene: a new one replaces the previous entry.
                val updated = current.filterNot { it.sceneId == checkpoint.sceneId } + Payload.from(checkpoint)
                // Stored [A, B] plus a new B becomes [A, B'], with the replacement appended last.
                // commit returns false on a failed write, and check turns that into
                // IllegalStateException.
                check(
                    preferences.edit()
                        .putString(storageKey, JSON.encodeToString(ListSerializer(Payload.serializer()), updated))
                        .commit()
                )
            }
        }
    }

    override suspend fun delete(projectId: String, sceneId: String) {
        withContext(Dispatchers.IO) {
            synchronized(lock) {
                val storageKey = key(projectId)
                val current = preferences.getString(storageKey, null)
                    ?.let { raw -> runCatching { JSON.decodeFromString(ListSerializer(Payload.serializer()), raw) }.getOrNull() }
                    .orEmpty()
                // Deleting a scene that is not stored leaves the list unchanged but still writes
                // it back.
                val updated = current.filterNot { it.sceneId == sceneId }
                val editor = preferences.edit()
                // An emptied list removes the key instead of storing "[]", so a later load takes
                // the missing-key path.
                if (updated.isEmpty()) editor.remove(storageKey)
                else editor.putString(storageKey, JSON.encodeToString(ListSerializer(Payload.serializer()), updated))
                check(editor.commit())
            }
        }
    }

    /**
     * For example, "p1" becomes "project_p1".
     */
    private fun key(projectId: String): String = "project_$projectId"

    /**
     * Optional fields default to null, so JSON that omits them still decodes.
     */
    @Serializable
    private data class Payload(
        val projectId: String,
        val sceneId: String,
        val quoteId: String? = null,
        val jobId: String? = null,
        val previewId: String? = null,
        val expectedRevision: Long,
        val clientOperationId: String,
        val visualFingerprint: String? = null,
        val adoptionOperationId: String? = null,
        val adoptionExpectedRevision: Long? = null,
    ) {
        fun toDomain(): PreviewCheckpoint = PreviewCheckpoint(
            projectId = projectId,
            sceneId = sceneId,
            quoteId = quoteId,
            jobId = jobId,
            previewId = previewId,
            expectedRevision = expectedRevision,
            clientOperationId = clientOperationId,
            visualFingerprint = visualFingerprint,
            adoptionOperationId = adoptionOperationId,
            adoptionExpectedRevision = adoptionExpectedRevision,
        )

        companion object {
            fun from(value: PreviewCheckpoint): Payload = Payload(
                projectId = value.projectId,
                sceneId = value.sceneId,
                quoteId = value.quoteId,
                jobId = value.jobId,
                previewId = value.previewId,
                expectedRevision = value.expectedRevision,
                clientOperationId = value.clientOperationId,
                visualFingerprint = value.visualFingerprint,
                adoptionOperationId = value.adoptionOperationId,
                adoptionExpectedRevision = value.adoptionExpectedRevision,
            )
        }
    }

    private companion object {
        /**
         * Any unrecognised key fails decoding, which makes load clear the project's list. With
         * explicitNulls off, null fields are left out when encoding.
         */
        val JSON: Json = Json {
            ignoreUnknownKeys = false
            explicitNulls = false
        }
    }
}
