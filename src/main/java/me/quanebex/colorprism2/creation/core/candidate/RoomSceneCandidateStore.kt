/*
 * Persists scene candidate collections in a Room database as one JSON snapshot row per project,
 * scene and candidate kind. On save, the domain collection is converted into the private
 * serializable payload classes, encoded, and handed to the DAO as a row. Load reverses that path
 * and returns null for a row that fails to decode or whose content disagrees with the requested
 * scope. The constructor is private, so a store comes from the companion's open, which builds the
 * database. The store closes that database in close.
 */
package me.quanebex.colorprism2.creation.core.candidate

import android.content.Context
import androidx.room.Room
import java.io.Closeable
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import me.quanebex.colorprism2.creation.api.ProjectId
import me.quanebex.colorprism2.creation.api.SceneCandidate
import me.quanebex.colorprism2.creation.api.SceneCandidateArtifactIdentity
import me.quanebex.colorprism2.creation.api.SceneCandidateCollection
import me.quanebex.colorprism2.creation.api.SceneCandidateKind
import me.quanebex.colorprism2.creation.api.SceneCandidateStore
import me.quanebex.colorprism2.creation.api.SceneId

public class RoomSceneCandidateStore private constructor(
    private val database: SceneCandidateDatabase,
) : SceneCandidateStore, Closeable {
    /**
     * The DAO is fetched once at construction and shared by every load, save and delete.
     */
    private val dao = database.dao()

    override suspend fun load(
        projectId: String,
        sceneId: SceneId,
        kind: SceneCandidateKind,
    ): SceneCandidateCollection? {
        // When no row matches the project, scene and kind, the result is null.
        val entity = dao.load(projectId, sceneId.value, kind.wireValue) ?: return null
        // A decoding exception, such as one caused by malformed JSON or an unknown key, becomes a
        // null result instead of propagating to the caller.
        val collection = runCatching {
            JSON.decodeFromString<CollectionPayload>(entity.snapshotJson).toDomain()
        }.getOrNull() ?: return null
        // Snapshots that don't match the requested scope or kind are ignored.
        return collection.takeIf {
            // A snapshot with an empty candidate list passes this check because all is true on an
            // empty list. A candidate whose stored kind string maps to UNKNOWN fails the check and
            // hides the whole collection.
            it.projectId.value == projectId &&
                it.sceneId == sceneId &&
                it.candidates.all { candidate -> candidate.kind == kind }
        }
    }

    override suspend fun save(collection: SceneCandidateCollection) {
        // The kind comes from the candidates themselves. For example, three STILL candidates give
        // STILL, while a STILL and a CLIP give two distinct kinds, so singleOrNull returns null.
        // An empty list also gives null.
        val kind = collection.candidates.map(SceneCandidate::kind).distinct().singleOrNull() ?: run {
            // The null branch accepts only an empty list. A mixed-kind collection throws
            // IllegalArgumentException here.
            require(collection.candidates.isEmpty()) {
                "A local candidate snapshot must contain one kind"
            }
            // An empty collection writes nothing and leaves any existing row for that scope
            // unchanged.
            return
        }
        // UNKNOWN has no row key of its own, so it is rejected with IllegalArgumentException
        // before anything is written.
        require(kind != SceneCandidateKind.UNKNOWN)
        // The selected still and clip IDs are written only inside snapshotJson. Project, scene and
        // kind are written both as row fields and inside the JSON.
        dao.save(
            SceneCandidateSnapshotEntity(
                projectId = collection.projectId.value,
                sceneId = collection.sceneId.value,
                kind = kind.wireValue,
                snapshotJson = JSON.encodeToString(CollectionPayload.from(collection)),
            ),
        )
    }

    override suspend fun delete(projectId: String, sceneId: SceneId, kind: SceneCandidateKind) {
        dao.delete(projectId, sceneId.value, kind.wireValue)
    }

    /**
     * The store cannot be used after close because the DAO belongs to this database.
     */
    override fun close() = database.close()

    @Serializable
    private data class CollectionPayload(
        val projectId: String,
        val sceneId: String,
        val selectedStillCandidateId: String?,
        val selectedClipCandidateId: String?,
        val candidates: List<CandidatePayload>,
    ) {
        // Candidate payloads do not carry project or scene, so each candidate is rebuilt with the
        // collection-level values.
        fun toDomain() = SceneCandidateCollection(
            projectId = ProjectId(projectId),
            sceneId = SceneId(sceneId),
            selectedStillCandidateId = selectedStillCandidateId,
            selectedClipCandidateId = selectedClipCandidateId,
            candidates = candidates.map { it.toDomain(ProjectId(projectId), SceneId(sceneId)) },
        )

        companion object {
            // Each candidate's own projectId and sceneId are dropped here. On load they are
            // replaced by the collection's values.
            fun from(value: SceneCandidateCollection) = CollectionPayload(
                projectId = value.projectId.value,
                sceneId = value.sceneId.value,
                selectedStillCandidateId = value.selectedStillCandidateId,
                selectedClipCandidateId = value.selectedClipCandidateId,
                candidates = value.candidates.map(CandidatePayload::from),
            )
        }
    }

    @Serializable
    private data class CandidatePayload(
        val id: String,
        val kind: String,
        val artifactId: String,
        val sourceRevisionId: String,
        val renderInputsHash: String,
        val sourceInputHash: String?,
        val provider: String,
        val model: String,
        val providerVersion: String,
        val parametersJson: String,
        val createdAt: String,
        val stale: Boolean,
        val selected: Boolean,
        val artifactIdentity: ArtifactPayload?,
    ) {
        /**
         * An unrecognised kind string becomes UNKNOWN instead of failing the decode.
         */
        fun toDomain(projectId: ProjectId, sceneId: SceneId) = SceneCandidate(
            id = id,
            projectId = projectId,
            sceneId = sceneId,
            kind = kind.toCandidateKind(),
            artifactId = artifactId,
            sourceRevisionId = sourceRevisionId,
            renderInputsHash = renderInputsHash,
            sourceInputHash = sourceInputHash,
            provider = provider,
            model = model,
            providerVersion = providerVersion,
            parametersJson = parametersJson,
            createdAt = createdAt,
            stale = stale,
            selected = selected,
            artifactIdentity = artifactIdentity?.toDomain(),
        )

        companion object {
            fun from(value: SceneCandidate) = CandidatePayload(
                id = value.id,
                kind = value.kind.wireValue,
                artifactId = value.artifactId,
                sourceRevisionId = value.sourceRevisionId,
                renderInputsHash = value.renderInputsHash,
                sourceInputHash = value.sourceInputHash,
                provider = value.provider,
                model = value.model,
                providerVersion = value.providerVersion,
                parametersJson = value.parametersJson,
                createdAt = value.createdAt,
                stale = value.stale,
                selected = value.selected,
                artifactIdentity = value.artifactIdentity?.let(ArtifactPayload::from),
            )
        }
    }

    /**
     * Only id is required. Every other artifact field may be absent or null in the JSON.
     */
    @Serializable
    private data class ArtifactPayload(
        val id: String,
        val sha256: String?,
        val objectKey: String?,
        val objectVersion: String?,
        val contentLength: Long?,
        val mimeType: String?,
        val durationMillis: Long?,
        val width: Int?,
        val height: Int?,
    ) {
        fun toDomain() = SceneCandidateArtifactIdentity(
            id = id,
            sha256 = sha256,
            objectKey = objectKey,
            objectVersion = objectVersion,
            contentLength = contentLength,
            mimeType = mimeType,
            durationMillis = durationMillis,
            width = width,
            height = height,
        )

        companion object {
            fun from(value: SceneCandidateArtifactIdentity) = ArtifactPayload(
                id = value.id,
                sha256 = value.sha256,
                objectKey = value.objectKey,
                objectVersion = value.objectVersion,
                contentLength = value.contentLength,
                mimeType = value.mimeType,
                durationMillis = value.durationMillis,
                width = value.width,
                height = value.height,
            )
        }
    }

    public companion object {
        private val JSON = Json {
            // A snapshot with an extra key fails to decode, and load then returns null.
            ignoreUnknownKeys = false
            // Null properties are left out when encoding. Nullable properties missing from the
            // JSON decode as null.
            explicitNulls = false
        }

        @JvmStatic
        public fun open(context: Context, databaseName: String): RoomSceneCandidateStore {
            // A blank name throws IllegalArgumentException before Room is touched.
            require(databaseName.isNotBlank())
            val database = Room.databaseBuilder(
                context.applicationContext,
                SceneCandidateDatabase::class.java,
                databaseName,
            ).build()
            return RoomSceneCandidateStore(database)
        }
    }
}

/**
 * Matching is exact, so a value such as "Still" or an empty string maps to UNKNOWN.
 */
private fun String.toCandidateKind(): SceneCandidateKind {
    return when (this) {
        "still" -> SceneCandidateKind.STILL
        "clip" -> SceneCandidateKind.CLIP
        else -> SceneCandidateKind.UNKNOWN
    }
}
