/*
 * Maps creation-job reads, recovery quotes, recovery retries and continue-from-version requests
 * onto HTTP calls, and turns each JSON response into the creation API's domain types. Job reads go
 * through the authenticated read transport. The other three operations are built as frozen POST
 * commands, each with a command id and an idempotency key, and sent through the command transport.
 * Every public method follows the same path: it checks ids locally, calls the transport, maps an
 * IOException to Offline and a non-2xx status through toFailure, and then parses the body. The
 * parsing helpers throw IllegalArgumentException when a required field is missing or has the wrong
 * shape, and that exception becomes Unknown carrying the response's request id. Wire strings that
 * are not recognised map to UNKNOWN enum values, and the raw string is kept next to the enum.
 */
package me.quanebex.colorprism2.creation.core.repository

import java.io.IOException
import java.security.MessageDigest
import java.time.OffsetDateTime
import java.time.format.DateTimeParseException
import java.util.UUID

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

import me.quanebex.colorprism2.creation.api.CreationCommandId
import me.quanebex.colorprism2.creation.api.CreationFailure
import me.quanebex.colorprism2.creation.api.CreationJob
import me.quanebex.colorprism2.creation.api.CreationJobAction
import me.quanebex.colorprism2.creation.api.CreationJobKind
import me.quanebex.colorprism2.creation.api.CreationJobStatus
import me.quanebex.colorprism2.creation.api.CreationResult
import me.quanebex.colorprism2.creation.api.DraftRevision
import me.quanebex.colorprism2.creation.api.DraftScene
import me.quanebex.colorprism2.creation.api.GenerationRecoveryQuote
import me.quanebex.colorprism2.creation.api.GenerationRecoveryRepository
import me.quanebex.colorprism2.creation.api.GenerationRecoveryRequest
import me.quanebex.colorprism2.creation.api.JobId
import me.quanebex.colorprism2.creation.api.PreviewJobContext
import me.quanebex.colorprism2.creation.api.ProjectAssetId
import me.quanebex.colorprism2.creation.api.ProjectId
import me.quanebex.colorprism2.creation.api.QuoteBlockingIssue
import me.quanebex.colorprism2.creation.api.RecoveryQuoteReadiness
import me.quanebex.colorprism2.creation.api.SceneBinding
import me.quanebex.colorprism2.creation.api.SceneBindingId
import me.quanebex.colorprism2.creation.api.SceneExecution
import me.quanebex.colorprism2.creation.api.SceneExecutionStatus
import me.quanebex.colorprism2.creation.api.SceneGenerationMode
import me.quanebex.colorprism2.creation.api.SceneId
import me.quanebex.colorprism2.creation.api.SceneProviderInputMode
import me.quanebex.colorprism2.creation.api.SceneSourceMode
import me.quanebex.colorprism2.creation.api.VersionContinueRepository
import me.quanebex.colorprism2.creation.api.VersionContinueRequest
import me.quanebex.colorprism2.creation.api.VersionContinueResult
import me.quanebex.colorprism2.creation.core.net.AuthenticatedReadTransport
import me.quanebex.colorprism2.creation.core.net.FrozenCommandTransport
import me.quanebex.colorprism2.creation.core.net.FrozenHttpCommand
import me.quanebex.colorprism2.creation.core.net.HttpOutcome

import okhttp3.HttpUrl

/**
 * Both factories can be replaced, for example with deterministic ones. By default the idempotency
 * key is a random UUID, and the command id joins the given suffix with a random UUID, so two calls
 * never share a command id.
 */
@Suppress("TooManyFunctions")
class HttpGenerationRecoveryRepository(
    private val readTransport: AuthenticatedReadTransport,
    private val commandTransport: FrozenCommandTransport,
    private val idempotencyKeyFactory: () -> String = { UUID.randomUUID().toString() },
    private val commandIdFactory: (String) -> String = { suffix -> "generation-recovery-$suffix-${UUID.randomUUID()}" },
) : GenerationRecoveryRepository, VersionContinueRepository {
    // Fetches one job with GET jobs/{id}. The response must wrap the job in a "job" object. An id
    // that is blank or too long is rejected before any request, with the user action "refresh".
    override suspend fun getJob(jobId: JobId): CreationResult<CreationJob> {
        if (!validId(jobId.value)) return invalidRequest("refresh")
        val outcome = try {
            readTransport.get(path("jobs", jobId.value))
        } catch (_: IOException) {
            // An IOException from the read transport means the request may never have reached the
            // server, so it is reported as Offline and not as a server error.
            return CreationResult.Failure(CreationFailure.Offline)
        }
        // toFailure handles any status outside 200..299, including 3xx, so only 2xx bodies are
        // parsed as jobs.
        if (outcome.status !in 200..299) return toFailure(outcome)
        return try {
            CreationResult.Success(
                toJob(
                    JSON.parseToJsonElement(outcome.body).jsonObject.requiredObject("job")
                ),
            )
        } catch (error: IllegalArgumentException) {
            // A SerializationException from malformed JSON extends IllegalArgumentException, so
            // broken JSON and missing fields both end up here with the transport's request id.
            CreationResult.Failure(CreationFailure.Unknown(outcome.requestId))
        }
    }

    // Asks the server for a recovery quote with an empty JSON body. The idempotency key comes from
    // idempotencyKeyFactory, so two calls for the same job never share a key.
    override suspend fun requestRecoveryQuote(jobId: JobId): CreationResult<GenerationRecoveryQuote> {
        if (!validId(jobId.value)) return invalidRequest("refresh")
        val command = FrozenHttpCommand(
            id = CreationCommandId(commandIdFactory("quote-${jobId.value}")),
            method = "POST",
            relativePath = path("jobs", jobId.value, "recovery-quotes"),
            jsonBody = "{}",
            idempotencyKey = idempotencyKeyFactory(),
        )
        // execute returns null only when the command transport threw IOException.
        val outcome = execute(command) ?: return CreationResult.Failure(CreationFailure.Offline)
        if (outcome.status !in 200..299) return toFailure(outcome)
        return try {
            val root = JSON.parseToJsonElement(outcome.body).jsonObject.requiredObject("quote")
            val target = root.requiredObject("target")
            // Only recovery-snapshot quotes are accepted. require throws IllegalArgumentException,
            // so any other target kind is reported as Unknown, the same as a malformed body.
            require(target.requiredString("kind") == "recovery_snapshot")
            val returnedJobId = JobId(target.requiredString("source_job_id"))
            // The quote must point back to the job that was asked about. A quote for a different
            // job is rejected as Unknown and not returned.
            require(returnedJobId == jobId)
            // The raw readiness is kept as it arrived. Any value other than "ready" or "blocked"
            // becomes UNKNOWN, so new server states do not fail parsing.
            val rawReadiness = root.requiredString("readiness")
            CreationResult.Success(
                GenerationRecoveryQuote(
                    id = root.requiredString("id"),
                    sourceJobId = returnedJobId,
                    projectId = root.nullableString("project_id")?.let(::ProjectId),
                    executionSnapshotId = target.requiredString("execution_snapshot_id"),
                    readiness = when (rawReadiness) {
                        "ready" -> RecoveryQuoteReadiness.READY
                        "blocked" -> RecoveryQuoteReadiness.BLOCKED
                        else -> RecoveryQuoteReadiness.UNKNOWN
                    },
                    rawReadiness = rawReadiness,
                    blockingIssues = root.optionalArray("blocking_issues").map { element ->
                        val issue = element.jsonObject
                        // An issue without a code, or an array entry that is not an object, throws
                        // and fails the whole quote. A missing "blocking_issues" array yields no
                        // issues.
                        QuoteBlockingIssue(issue.requiredString("code"), issue.nullableString("message"))
                    },
                    providerCreateCount = root["provider_create_count"]?.jsonPrimitive?.intOrNull ?: 0,
                    expiresAt = root.requiredString("expires_at").also(::requireDateTime),
                ),
            )
        } catch (_: IllegalArgumentException) {
            // This also covers an expiry that is not a valid offset date-time, because
            // requireDateTime rethrows it as IllegalArgumentException.
            CreationResult.Failure(CreationFailure.Unknown(outcome.requestId))
        }
    }

    // Starts a recovery run from a quote. The source job id, quote id and client operation id must
    // each be non-blank and at most MAX_ID_LENGTH characters, or the call fails with the user
    // action "correct_input".
    override suspend fun retry(request: GenerationRecoveryRequest): CreationResult<CreationJob> {
        if (
            !validId(request.sourceJobId.value) ||
            !validId(request.recoveryQuoteId) ||
            !validId(request.clientOperationId.value)
        ) {
            return invalidRequest("correct_input")
        }
        // The local job snapshot is optional. When it is null these checks are skipped and only
        // the server decides whether the job can be retried.
        request.sourceJob?.let { source ->
            if (source.providerSubmissionState == "submission_unknown" || source.manualReviewRequired) {
                // A job whose provider submission state is unknown, or that needs manual review,
                // is refused without any network call. The user is told to wait for
                // reconciliation.
                return CreationResult.Failure(
                    CreationFailure.Rejected(
                        code = "provider_submission_unknown",
                        requestId = null,
                        userAction = "wait_for_reconciliation",
                    ),
                )
            }
            // Only FAILED or CANCELED jobs pass. For example, a RUNNING or QUEUED snapshot returns
            // Conflict "job_not_resumable" with a null request id, because nothing was sent.
            if (source.status != CreationJobStatus.FAILED && source.status != CreationJobStatus.CANCELED) {
                return CreationResult.Failure(CreationFailure.Conflict("job_not_resumable", null))
            }
        }
        // The idempotency key is derived from the client operation id, unlike the quote request.
        // Re-sending the same operation produces the same key, while the command id still gets a
        // fresh UUID.
        val command = FrozenHttpCommand(
            id = CreationCommandId(commandIdFactory("retry-${request.clientOperationId.value}")),
            method = "POST",
            relativePath = path("jobs", request.sourceJobId.value, "retry"),
            jsonBody = buildJsonObject {
                // The quote id and the operation id go in the body, and the source job id goes
                // only in the path.
                put("recovery_quote_id", request.recoveryQuoteId)
                put("client_operation_id", request.clientOperationId.value)
            }.toString(),
            idempotencyKey = stableOperationKey("generation-recovery", request.clientOperationId.value),
            clientOperationId = request.clientOperationId.value,
        )
        // A transport IOException here leaves it unknown whether the server received the retry.
        // The stable key lets a repeat of the same operation reuse the same idempotency key.
        val outcome = execute(command) ?: return CreationResult.Failure(CreationFailure.Offline)
        if (outcome.status !in 200..299) return toFailure(outcome)
        return try {
            CreationResult.Success(
                toJob(
                    JSON.parseToJsonElement(outcome.body).jsonObject.requiredObject("job")
                ),
            )
        } catch (_: IllegalArgumentException) {
            CreationResult.Failure(CreationFailure.Unknown(outcome.requestId))
        }
    }

    // Creates a new draft revision from a saved version. expectedRevision must be at least 1, so 0
    // or a negative value is rejected locally with "refresh", as are invalid ids.
    override suspend fun continueFromVersion(request: VersionContinueRequest): CreationResult<VersionContinueResult> {
        if (
            !validId(request.projectId.value) ||
            !validId(request.versionId.value) ||
            request.expectedRevision < 1 ||
            !validId(request.clientOperationId.value)
        ) {
            return invalidRequest("refresh")
        }
        // The relative path is built from encoded segments, giving
        // projects/{projectId}/draft-revisions/from-version.
        val command = FrozenHttpCommand(
            id = CreationCommandId(commandIdFactory("continue-${request.clientOperationId.value}")),
            method = "POST",
            relativePath = path("projects", request.projectId.value, "draft-revisions", "from-version"),
            jsonBody = buildJsonObject {
                put("version_id", request.versionId.value)
                // expected_revision is sent as a JSON number from the request's value.
                put("expected_revision", request.expectedRevision)
            }.toString(),
            idempotencyKey = stableOperationKey("version-continue", request.clientOperationId.value),
            clientOperationId = request.clientOperationId.value,
        )
        val outcome = execute(command) ?: return CreationResult.Failure(CreationFailure.Offline)
        if (outcome.status !in 200..299) return toFailure(outcome)
        return try {
            // The project and source version ids are taken from the request and not from the
            // response. Only the revision is read from the body.
            CreationResult.Success(
                VersionContinueResult(
                    projectId = request.projectId,
                    sourceVersionId = request.versionId,
                    revision = toDraftRevision(
                        JSON.parseToJsonElement(outcome.body).jsonObject.requiredObject("revision")
                    ),
                ),
            )
        } catch (_: IllegalArgumentException) {
            CreationResult.Failure(CreationFailure.Unknown(outcome.requestId))
        }
    }

    // Folds a transport IOException into null so that each caller can return Offline with a single
    // elvis expression. Other exceptions propagate.
    private suspend fun execute(command: FrozenHttpCommand): HttpOutcome? = try {
        commandTransport.execute(command)
    } catch (_: IOException) {
        null
    }

    // Requires non-empty "id", "kind" and "status", and reads everything else leniently. Allowed
    // actions that are JSON null are dropped, object entries throw, and duplicates collapse in the
    // set. The preview context is set only when "context" is an object and both the job kind and
    // the context kind are "preview".
    private fun toJob(json: JsonObject): CreationJob {
        val rawKind = json.requiredString("kind")
        val rawStatus = json.requiredString("status")
        // An "error" that is missing or not an object gives null, so failureCode and
        // failureRootCauseCode are both null. The root cause also needs "details" to be an object.
        val error = json["error"] as? JsonObject
        return CreationJob(
            id = JobId(json.requiredString("id")),
            projectId = json.nullableString("project_id")?.let(::ProjectId),
            status = when (rawStatus) {
                "queued" -> CreationJobStatus.QUEUED
                "reconciling" -> CreationJobStatus.RECONCILING
                "running" -> CreationJobStatus.RUNNING
                "cancel_requested" -> CreationJobStatus.CANCEL_REQUESTED
                "succeeded" -> CreationJobStatus.SUCCEEDED
                "failed" -> CreationJobStatus.FAILED
                "canceled" -> CreationJobStatus.CANCELED
                else -> CreationJobStatus.UNKNOWN
            },
            stage = json.nullableString("stage"),
            failureCode = error?.nullableString("code"),
            kind = when (rawKind) {
                "story_video" -> CreationJobKind.STORY_VIDEO
                "preview" -> CreationJobKind.PREVIEW
                "media_ingest" -> CreationJobKind.MEDIA_INGEST
                "version_edit" -> CreationJobKind.VERSION_EDIT
                "asset_understanding" -> CreationJobKind.ASSET_UNDERSTANDING
                "story_plan" -> CreationJobKind.STORY_PLAN
                "critique" -> CreationJobKind.CRITIQUE
                else -> CreationJobKind.UNKNOWN
            },
            rawKind = rawKind,
            rawStatus = rawStatus,
            allowedActions = json.optionalArray("allowed_actions")
                .mapNotNull { action -> action.jsonPrimitive.contentOrNull?.let(::toJobAction) }
                .toSet(),
            sceneExecutions = json.optionalArray("scene_executions").map { item -> toSceneExecution(item.jsonObject) },
            retryOfJobId = json.nullableString("retry_of_job_id")?.let(::JobId),
            providerSubmissionState = json.nullableString("provider_submission_state"),
            manualReviewRequired = json["manual_review_required"]?.jsonPrimitive?.booleanOrNull ?: false,
            previewContext = (json["context"] as? JsonObject)
                ?.let { context -> toPreviewContext(context, rawKind) },
            failureRootCauseCode = (error?.get("details") as? JsonObject)?.nullableString("root_cause_code"),
        )
    }

    // Scene id and status are required. batch_index and batch_count become null when they are
    // absent, not primitives, or not integers that fit in an Int, so they never fail the parse.
    private fun toSceneExecution(json: JsonObject): SceneExecution {
        val rawStatus = json.requiredString("status")
        return SceneExecution(
            sceneId = SceneId(json.requiredString("scene_id")),
            status = toSceneStatus(rawStatus),
            rawStatus = rawStatus,
            artifactId = json.nullableString("artifact_id"),
            errorCode = json.nullableString("error_code"),
            sourceSceneId = json.nullableString("source_scene_id")?.let(::SceneId),
            batchIndex = (json["batch_index"] as? JsonPrimitive)?.intOrNull,
            batchCount = (json["batch_count"] as? JsonPrimitive)?.intOrNull,
        )
    }

    // Scenes are ordered by position and then by id. This gives a fixed order even when two scenes
    // share a position, for example two at position 2 sorted by id. A missing story direction
    // becomes an empty string.
    private fun toDraftRevision(json: JsonObject): DraftRevision {
        return DraftRevision(
            id = json.requiredString("id"),
            revision = json.requiredLong("revision"),
            storyDirection = json.nullableString("story_direction").orEmpty(),
            parentRevisionId = json.nullableString("parent_revision_id"),
            outputSettings = OutputSettingsJsonCodec.decode(json["output_settings"]),
            scenes = json.optionalArray("scenes")
                .map { item -> toDraftScene(item.jsonObject) }
                .sortedWith(compareBy<DraftScene> { scene -> scene.position }.thenBy { scene ->
                    scene.id.value
                }),
            creativeBlueprint = CreativeBlueprintJsonCodec.decodeBlueprint(json["creative_blueprint"]),
        )
    }

    // The source and generation modes are required and use upper-case wire values, unlike the
    // lower-case job fields. Bindings are sorted by position and then by id, as scenes are.
    // Missing text fields become empty strings.
    private fun toDraftScene(json: JsonObject): DraftScene {
        val sourceMode = json.requiredString("source_mode")
        val generationMode = json.requiredString("generation_mode")
        val providerInputMode = json.nullableString("provider_input_mode")
        return DraftScene(
            id = SceneId(json.requiredString("id")),
            position = json.requiredInt("position"),
            title = json.nullableString("title").orEmpty(),
            description = json.nullableString("description").orEmpty(),
            narration = json.nullableString("narration").orEmpty(),
            targetDurationMillis = json.requiredLong("target_duration_ms"),
            sourceMode = when (sourceMode) {
                "KEEP_ORIGINAL" -> SceneSourceMode.KEEP_ORIGINAL
                "GENERATION_REFERENCE" -> SceneSourceMode.GENERATION_REFERENCE
                else -> SceneSourceMode.UNKNOWN
            },
            rawSourceMode = sourceMode,
            generationMode = when (generationMode) {
                "NONE" -> SceneGenerationMode.NONE
                "REFERENCE_IMAGE" -> SceneGenerationMode.REFERENCE_IMAGE
                "IMAGE_TO_VIDEO" -> SceneGenerationMode.IMAGE_TO_VIDEO
                else -> SceneGenerationMode.UNKNOWN
            },
            rawGenerationMode = generationMode,
            bindings = json.optionalArray("bindings")
                .map { item -> toBinding(item.jsonObject) }
                .sortedWith(compareBy<SceneBinding> { binding -> binding.position }.thenBy { binding ->
                    binding.id.value
                }),
            providerInputMode = toSceneProviderInputMode(providerInputMode, generationMode),
            rawProviderInputMode = providerInputMode ?: SceneProviderInputMode.I2V_FIRST_FRAME.wireValue
                .takeIf { generationMode == "IMAGE_TO_VIDEO" },
            motionPrompt = json.nullableString("motion_prompt"),
            previewAdoptionId = json.nullableString("preview_adoption_id"),
            selectedStillCandidateId = json.nullableString("selected_still_candidate_id"),
            selectedClipCandidateId = json.nullableString("selected_clip_candidate_id"),
            directorIntent = CreativeBlueprintJsonCodec.decodeDirectorIntent(json["director_intent"]),
        )
    }

    // Decides the provider input mode from the explicit value, or infers it when the value is
    // absent. For example: null with IMAGE_TO_VIDEO gives I2V_FIRST_FRAME, null with NONE gives
    // null, and an unrecognised string gives UNKNOWN. rawProviderInputMode in toDraftScene mirrors
    // this inference for the raw string.
    private fun toSceneProviderInputMode(
        inputMode: String?,
        generationMode: String,
    ): SceneProviderInputMode? = when (inputMode) {
        SceneProviderInputMode.I2V_FIRST_FRAME.wireValue -> SceneProviderInputMode.I2V_FIRST_FRAME
        SceneProviderInputMode.R2VA_REFERENCE_IMAGES.wireValue -> SceneProviderInputMode.R2VA_REFERENCE_IMAGES
        // Only an image-to-video scene gets a default. Every other generation mode leaves the mode
        // null when the server sent none.
        null -> generationMode
            .takeIf { rawGenerationMode -> rawGenerationMode == "IMAGE_TO_VIDEO" }
            ?.let { SceneProviderInputMode.I2V_FIRST_FRAME }

        else -> SceneProviderInputMode.UNKNOWN
    }

    // Binding id, asset id, role and position are required. in_ms and out_ms are optional and
    // become null when they are absent, JSON null, or not integers.
    private fun toBinding(json: JsonObject): SceneBinding = SceneBinding(
        id = SceneBindingId(json.requiredString("id")),
        assetId = ProjectAssetId(json.requiredString("asset_id")),
        role = json.requiredString("role"),
        position = json.requiredInt("position"),
        sourceInMillis = json.nullableLong("in_ms"),
        sourceOutMillis = json.nullableLong("out_ms"),
    )

    // Unrecognised action strings map to UNKNOWN and are kept in the set, so the caller can see
    // that an action it does not handle was offered.
    private fun toJobAction(value: String): CreationJobAction = when (value) {
        "cancel" -> CreationJobAction.CANCEL
        "resume" -> CreationJobAction.RESUME
        "view_result" -> CreationJobAction.VIEW_RESULT
        "retry" -> CreationJobAction.RETRY
        "recovery_quote" -> CreationJobAction.RECOVERY_QUOTE
        else -> CreationJobAction.UNKNOWN
    }

    // Returns null unless both the job kind and the context's own kind are "preview". Once both
    // match, all five ids are required, and one missing id throws and fails the whole job parse.
    private fun toPreviewContext(json: JsonObject, rawKind: String): PreviewJobContext? {
        if (rawKind != "preview" || json.nullableString("kind") != "preview") return null
        return PreviewJobContext(
            previewId = json.requiredString("preview_id"),
            quoteId = json.requiredString("quote_id"),
            sceneId = json.requiredString("scene_id"),
            revisionId = json.requiredString("revision_id"),
            clientOperationId = json.requiredString("client_operation_id"),
        )
    }

    // Both spellings of canceled are accepted and map to the same status.
    private fun toSceneStatus(value: String): SceneExecutionStatus = when (value) {
        "reused" -> SceneExecutionStatus.REUSED
        "queued" -> SceneExecutionStatus.QUEUED
        "running" -> SceneExecutionStatus.RUNNING
        "succeeded" -> SceneExecutionStatus.SUCCEEDED
        "failed" -> SceneExecutionStatus.FAILED
        "canceled", "cancelled" -> SceneExecutionStatus.CANCELED
        else -> SceneExecutionStatus.UNKNOWN
    }

    // Used only for checks made before sending, so there is never a server request id to report.
    private fun <T> invalidRequest(action: String): CreationResult<T> = CreationResult.Failure(
        CreationFailure.Rejected(
            code = "invalid_request",
            requestId = null,
            userAction = action,
        ),
    )

    // Builds the failure from the "error" object in the body when one parses. runCatching means an
    // empty or non-JSON body simply leaves error as null, and the code falls back to the HTTP
    // status.
    private fun toFailure(outcome: HttpOutcome): CreationResult.Failure {
        val error = runCatching {
            JSON.parseToJsonElement(outcome.body).jsonObject["error"]?.jsonObject
        }.getOrNull()
        // For example, a 422 with an empty body becomes Rejected("http_422", transport request id,
        // null).
        val code = error?.nullableString("code") ?: "http_${outcome.status}"
        val requestId = error?.nullableString("request_id") ?: outcome.requestId
        val userAction = error?.nullableString("user_action")
        return when {
            // Only a 401 whose code is "identity_revoked" becomes IdentityRevoked. Any other 401
            // asks the user to authenticate again.
            outcome.status == 401 && code == "identity_revoked" -> {
                CreationResult.Failure(CreationFailure.IdentityRevoked)
            }

            outcome.status == 401 -> CreationResult.Failure(CreationFailure.AuthenticationRequired)
            outcome.status == 409 -> CreationResult.Failure(CreationFailure.Conflict(code, requestId))
            // Timeouts (408), too-early (425), rate limiting (429) and every 5xx are treated as
            // transient and reported as Offline, so a 503 with no body is Offline and not
            // Rejected.
            outcome.status == 408 || outcome.status == 425 || outcome.status == 429 || outcome.status >= 500 -> {
                CreationResult.Failure(CreationFailure.Offline)
            }

            else -> CreationResult.Failure(CreationFailure.Rejected(code, requestId, userAction))
        }
    }

    // Hex-encoded SHA-256 of scope and operation id, so the same operation always yields the same key.
    private fun stableOperationKey(scope: String, operationId: String): String =
        MessageDigest
            .getInstance("SHA-256")
            .digest("$scope|$operationId".toByteArray(Charsets.UTF_8))
            .joinToString("") { byte -> "%02x".format(byte) }

    // Only blank strings and strings longer than 128 characters fail. For example, "   " and a
    // 129-character id are rejected, and no other character checks are made.
    private fun validId(value: String): Boolean = value.isNotBlank() && value.length <= MAX_ID_LENGTH

    // The value must include an offset, so a local date-time without one fails. The parse error is
    // rethrown as IllegalArgumentException so that the caller's catch maps it to Unknown.
    private fun requireDateTime(value: String) {
        try {
            OffsetDateTime.parse(value)
        } catch (error: DateTimeParseException) {
            throw IllegalArgumentException("Invalid expiry", error)
        }
    }

    // Uses OkHttp's URL builder only to percent-encode each segment, then keeps the encoded path
    // without its leading slash. For example, the segments "jobs" and "a/b" give "jobs/a%2Fb", so
    // an id cannot add extra path levels.
    private fun path(vararg segments: String): String = HttpUrl.Builder()
        .scheme("https")
        .host("localhost")
        .apply { segments.forEach { segment -> addPathSegment(segment) } }
        .build()
        .encodedPath
        .removePrefix("/")

    // A value that is absent, JSON null, or not an object counts as missing.
    private fun JsonObject.requiredObject(name: String): JsonObject = this[name] as? JsonObject
        ?: throw IllegalArgumentException("Missing $name")

    // A present but empty string is treated as missing, the same as an absent key or JSON null.
    private fun JsonObject.requiredString(name: String): String = nullableString(name)
        ?.takeIf(String::isNotEmpty)
        ?: throw IllegalArgumentException("Missing $name")

    // An absent key and JSON null both give null. A number or boolean comes back as its text, and
    // an object or array value throws IllegalArgumentException from jsonPrimitive.
    private fun JsonObject.nullableString(name: String): String? {
        val value = this[name] ?: return null
        if (value is JsonNull) return null
        return value.jsonPrimitive.contentOrNull
    }

    // Throws when the key is absent or the value is not an integer within Long range.
    private fun JsonObject.requiredLong(name: String): Long =
        this[name]?.jsonPrimitive?.longOrNull ?: throw IllegalArgumentException("Missing $name")

    // Unlike requiredLong, a value that is not an integer yields null instead of throwing.
    private fun JsonObject.nullableLong(name: String): Long? {
        val value = this[name] ?: return null
        return if (value is JsonNull) null else value.jsonPrimitive.longOrNull
    }

    // A number outside Int range also throws, because intOrNull returns null for it.
    private fun JsonObject.requiredInt(name: String): Int =
        this[name]?.jsonPrimitive?.intOrNull ?: throw IllegalArgumentException("Missing $name")

    // A missing key or a value of any other type gives an empty array, so the callers' map and
    // mapNotNull calls just produce empty lists.
    private fun JsonObject.optionalArray(name: String): JsonArray = this[name] as? JsonArray ?: JsonArray(emptyList())

    private companion object {
        // Upper bound on the length of every id checked by validId before a request is made.
        const val MAX_ID_LENGTH = 128
        // One parser instance shared by every parse path in this class.
        val JSON = Json { ignoreUnknownKeys = true }
    }
}
