// Part of the stand-in for the creation API server (see CreationApiStandIn.kt): the records it
// keeps in memory and their JSON forms, in the shapes that the app's decoders read.
package me.quanebex.colorprism2.stubs.creationapi

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

internal data class Binding(
    val id: String,
    val assetId: String,
    val role: String,
    val position: Int,
    val inMs: Long? = null,
    val outMs: Long? = null,
    val userLocked: Boolean = false,
) {
    fun json() = obj(
        "id" to id, "asset_id" to assetId, "role" to role, "position" to position,
        "in_ms" to inMs, "out_ms" to outMs, "user_locked" to userLocked,
    )
}

internal data class Scene(
    val id: String,
    val position: Int,
    val title: String,
    val description: String,
    val narration: String,
    val targetDurationMs: Long,
    val sourceMode: String,
    val generationMode: String,
    val bindings: List<Binding>,
    val providerInputMode: String? = null,
    val motionPrompt: String? = null,
    val previewAdoptionId: String? = null,
    val selectedStillCandidateId: String? = null,
    val selectedClipCandidateId: String? = null,
    val userLockedFields: Set<String> = emptySet(),
) {
    fun json() = obj(
        "id" to id, "position" to position, "title" to title, "description" to description,
        "narration" to narration, "target_duration_ms" to targetDurationMs, "source_mode" to sourceMode,
        "generation_mode" to generationMode, "bindings" to bindings.map { it.json() },
        "provider_input_mode" to providerInputMode, "motion_prompt" to motionPrompt,
        "preview_adoption_id" to previewAdoptionId, "selected_still_candidate_id" to selectedStillCandidateId,
        "selected_clip_candidate_id" to selectedClipCandidateId, "user_locked_fields" to userLockedFields.sorted(),
    )

    /** What a render of this scene depends on; a candidate made from other inputs is stale. */
    fun inputHash(): String = StandInMedia.sha256Hex(
        obj("title" to title, "description" to description, "narration" to narration,
            "duration" to targetDurationMs, "mode" to generationMode, "motion" to motionPrompt,
            "bindings" to bindings.map { it.assetId }).toString().encodeToByteArray(),
    )
}

internal data class Draft(
    val id: String,
    val revision: Long,
    val storyDirection: String,
    val parentRevisionId: String?,
    val scenes: List<Scene>,
    val outputSettings: JsonElement? = null,
) {
    fun json() = obj(
        "id" to id, "revision" to revision, "story_direction" to storyDirection,
        "parent_revision_id" to parentRevisionId, "scenes" to scenes.map { it.json() },
        "output_settings" to outputSettings,
    )

    val durationMs: Long get() = scenes.sumOf { it.targetDurationMs }
}

internal class Project(
    val id: String,
    var title: String,
    val origin: String?,
    val originId: String?,
    val ideaId: String?,
) {
    val revisions = mutableListOf<Draft>()
    val messages = mutableListOf<JsonObject>()
    val assetIds = mutableListOf<String>()
    val versionIds = mutableListOf<String>()
    val jobIds = mutableListOf<String>()
    val proposals = mutableListOf<Proposal>()
    var selectedVersionId: String? = null
    var workspaceRevision = 1L
    var updatedAt: String = ""
    val draft: Draft get() = revisions.last()

    fun json() = obj(
        "id" to id, "title" to title, "current_revision" to draft.revision,
        "selected_version_id" to selectedVersionId, "deletion_status" to "active",
        "origin" to origin, "origin_id" to originId, "updated_at" to updatedAt,
    )
}

internal class Proposal(
    val id: String,
    val projectId: String,
    val baseRevision: Long,
    val reason: String,
    val scenes: List<Scene>,
    val storyDirection: String,
    val operations: List<String>,
) {
    var status = "pending"
    fun json() = obj(
        "id" to id, "kind" to "direction_change", "base_revision" to baseRevision, "reason" to reason,
        "operations" to operations.map { obj("type" to it) }, "status" to status,
    )
}

internal class Job(
    val id: String,
    val kind: String,
    val projectId: String?,
    val sessionId: String? = null,
    val context: JsonObject? = null,
    val retryOfJobId: String? = null,
    val sceneIds: List<String> = emptyList(),
) {
    var status = "queued"
    var stage: String? = "queued"
    var errorCode: String? = null
    var contextMessageId: String? = null
    /** Set by the failNextStoryVideo test hook: the job fails where it would succeed. */
    var failsWhenRun = false
    /** Runs when the job succeeds, making what the job was asked to make. */
    var onSucceeded: () -> Unit = {}
    val active: Boolean get() = status in setOf("queued", "running", "cancel_requested")

    fun json(): JsonObject {
        val allowed = when {
            active -> listOf("cancel")
            status == "succeeded" -> listOf("view_result")
            else -> listOf("retry", "recovery_quote")
        }
        val sceneStatus = when (status) {
            "cancel_requested" -> "running"
            else -> status
        }
        val context = when {
            context != null -> context
            contextMessageId != null -> obj("message_id" to contextMessageId)
            else -> null
        }
        return obj(
            "id" to id, "project_id" to projectId, "kind" to kind, "status" to status, "stage" to stage,
            "error" to errorCode?.let { obj("code" to it, "retryable" to true) },
            "allowed_actions" to allowed,
            "scene_executions" to sceneIds.mapIndexed { index, sceneId ->
                obj("scene_id" to sceneId, "status" to sceneStatus,
                    "artifact_id" to if (status == "succeeded") "art-$id-$sceneId" else null,
                    "batch_index" to index, "batch_count" to sceneIds.size)
            },
            "retry_of_job_id" to retryOfJobId, "manual_review_required" to false, "context" to context,
        )
    }
}

internal class Version(
    val id: String,
    val projectId: String,
    val sourceJobId: String?,
    val kind: String,
    val sourceVersionId: String?,
    val revisionId: String,
    val scenes: List<Scene>,
    val durationMs: Long,
    val video: ByteArray,
    val outputSettings: JsonElement?,
) {
    val sha256: String = StandInMedia.sha256Hex(video)
    fun json() = obj(
        "id" to id, "project_id" to projectId, "source_job_id" to sourceJobId, "sha256" to sha256,
        "duration_ms" to durationMs, "kind" to kind, "source_version_id" to sourceVersionId,
    )
}

internal class Asset(
    val id: String,
    val fileName: String,
    val mimeType: String,
    val bytes: ByteArray,
    val clientAssetId: String?,
) {
    val sha256: String = StandInMedia.sha256Hex(bytes)
    val mediaType: String = if (mimeType.startsWith("video/")) "video" else "image"
    private val size = if (mediaType == "image") StandInMedia.imageSize(bytes) else null
    val width: Int? = size?.first
    val height: Int? = size?.second
    var analysisRevision = 0L

    fun json() = obj(
        "id" to id, "media_type" to mediaType, "ingest_status" to "ready", "mime_type" to mimeType,
        "width" to width, "height" to height, "duration_ms" to if (mediaType == "video") 3000L else null,
        "has_audio" to if (mediaType == "video") false else null,
    )
}

internal class Idea(
    val id: String,
    val sourceType: String,
    val title: String,
    val summary: String,
    val rationale: String?,
    val creationSessionId: String? = null,
    val understandingRunId: String? = null,
    val evidence: List<Pair<String, String>> = emptyList(),
    val mediaReferences: List<JsonObject> = emptyList(),
) {
    var questionSet: List<JsonObject>? = null
    var favoritedAt: String? = null

    fun json() = obj(
        "id" to id, "source_type" to sourceType, "title" to title, "summary" to summary,
        "rationale" to rationale, "source_evidence_ids" to evidence.map { it.first },
        "material_evidence" to evidence.map { obj("evidence_id" to it.first, "summary" to it.second) },
        "media_references" to mediaReferences, "creation_session_id" to creationSessionId,
        "understanding_run_id" to understandingRunId, "question_set" to questionSet,
        "question_set_ready" to (questionSet != null), "model_id" to "stand-in-director",
        "prompt_version" to "stand-in-1", "schema_version" to "1",
    )
}

internal class Story(val id: String, val title: String, val cards: List<Pair<String, String>>) {
    var favoritedAt: String? = null
}

internal class CreationSession(val id: String, val origin: String, val originId: String?) {
    var version = 1L
    var status = "open"
    var selectedClientAssetIds: List<String> = emptyList()
    var selectedIdeaId: String? = null
    var answers: JsonObject = JsonObject(emptyMap())
    var consumedByProjectId: String? = null
    val understandingRuns = mutableListOf<JsonObject>()
    val jobIds = mutableListOf<String>()

    fun json() = obj(
        "id" to id, "version" to version, "status" to status, "origin" to origin, "origin_id" to originId,
        "selected_client_asset_ids" to selectedClientAssetIds, "selected_idea_id" to selectedIdeaId,
        "consumed_by_project_id" to consumedByProjectId,
    )
}

internal class UploadSession(
    val id: String,
    val scopeType: String,
    val scopeId: String,
    val clientAssetId: String,
    val fileName: String,
    val sizeBytes: Long,
    val sha256: String,
    val mimeType: String,
) {
    var status = "open"
    var currentGenerationId: String? = null
    val generations = LinkedHashMap<String, String?>()
    var content: ByteArray? = null
    var assetId: String? = null
    var ingestJobId: String? = null

    fun json(): JsonObject {
        val actions = when (status) {
            "open" -> listOf("create_generation")
            "uploading" -> listOf("upload_content", "create_generation")
            "ready_to_complete" -> listOf("complete", "create_generation")
            "ready" -> listOf("view_asset")
            else -> emptyList()
        }
        return obj(
            "id" to id, "status" to status, "current_generation_id" to currentGenerationId,
            "asset_id" to assetId, "client_asset_id" to clientAssetId, "allowed_actions" to actions,
        )
    }
}

internal class Preview(
    val id: String,
    val projectId: String,
    val sceneId: String,
    val revisionId: String,
    val jobId: String,
    val image: ByteArray,
    val inputHash: String,
) {
    val sha256: String = StandInMedia.sha256Hex(image)
}

internal class Candidate(
    val id: String,
    val projectId: String,
    val sceneId: String,
    val kind: String,
    val sourceRevisionId: String,
    val renderInputsHash: String,
    val media: ByteArray,
    val mimeType: String,
    val durationMs: Long?,
    val createdAt: String,
) {
    val sha256: String = StandInMedia.sha256Hex(media)
}

internal class Quote(
    val id: String,
    val purpose: String,
    val projectId: String?,
    val fields: Map<String, Any?>,
    val expiresAt: java.time.Instant,
) {
    var used = false
    operator fun get(name: String): Any? = fields[name]
}

internal class Notification(
    val id: String,
    val eventType: String,
    val projectId: String,
    val versionId: String?,
    val jobId: String,
    val createdAt: String,
) {
    var readAt: String? = null
    fun json() = obj(
        "id" to id, "event_id" to "evt-$id", "event_type" to eventType, "project_id" to projectId,
        "version_id" to versionId, "job_id" to jobId, "read_at" to readAt, "created_at" to createdAt,
    )
}

internal class CutRevision(
    val id: String,
    val versionId: String,
    val versionSha256: String,
    val revision: Long,
    val parentRevisionId: String?,
    val items: List<JsonObject>,
    val stale: Boolean,
    val changedSceneIds: List<String>,
) {
    val outputDurationMs: Long = items.sumOf { item ->
        (item.long("source_out_ms") - item.long("source_in_ms"))
    }
    val cutHash: String = StandInMedia.sha256Hex(j(items).toString().encodeToByteArray())

    fun json() = obj(
        "id" to id, "source_version_id" to versionId, "source_version_sha256" to versionSha256,
        "revision" to revision, "parent_revision_id" to parentRevisionId,
        "items" to items.mapIndexed { index, item -> JsonObject(item + ("position" to j(index))) },
        "output_duration_ms" to outputDurationMs, "cut_hash" to cutHash, "stale" to stale,
        "changed_scene_ids" to changedSceneIds,
    )
}

internal class ModelProfile(val role: String, val defaultBaseUrl: String, val defaultModel: String) {
    var revision = 1L
    var baseUrl: String? = null
    var model: String? = null
    var apiKey: String? = null
    var parameters: JsonObject? = null

    fun json() = obj(
        "role" to role, "profile_id" to "profile-$role", "revision" to revision,
        "base_url" to (baseUrl ?: defaultBaseUrl), "model" to (model ?: defaultModel),
        "parameters" to (parameters ?: obj("temperature" to 0.7, "max_tokens" to 2048, "timeout_seconds" to 60)),
        "api_key_configured" to (apiKey != null),
        "overridden_fields" to listOfNotNull(
            "base_url".takeIf { baseUrl != null }, "api_key".takeIf { apiKey != null },
            "model".takeIf { model != null }, "parameters".takeIf { parameters != null },
        ),
    )
}
