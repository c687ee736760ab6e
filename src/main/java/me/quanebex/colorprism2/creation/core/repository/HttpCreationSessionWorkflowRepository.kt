/*
 * Runs the album creation-session workflow over HTTP. Reads go out as GETs through the read
 * transport. Writes go through the command transport as frozen commands whose idempotency key is a
 * hash of the operation's inputs, so repeating a call with the same inputs yields the same key.
 * Each public method first checks ids, counts and lengths locally and returns a Rejected
 * "invalid_request" failure before any network call. Every response then takes one path:
 * IOException becomes Offline, a non-2xx status is mapped by toFailure, and a 2xx body is parsed
 * and handed to a decoder lambda whose require checks turn any shape or consistency mismatch into
 * an Unknown failure. Understanding and idea jobs first read the capabilities endpoint, and the
 * chosen output profile shapes both the request body and the identity.
 */
package me.quanebex.colorprism2.creation.core.repository

import java.io.IOException
import java.security.MessageDigest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import me.quanebex.colorprism2.creation.api.AlbumCreationContext
import me.quanebex.colorprism2.creation.api.CreationCommandId
import me.quanebex.colorprism2.creation.api.CreationFailure
import me.quanebex.colorprism2.creation.api.CreationResult
import me.quanebex.colorprism2.creation.api.CreationSessionJob
import me.quanebex.colorprism2.creation.api.CreationSessionJobStatus
import me.quanebex.colorprism2.creation.api.CreationSessionWorkflowRepository
import me.quanebex.colorprism2.creation.api.Idea
import me.quanebex.colorprism2.creation.api.IdeaId
import me.quanebex.colorprism2.creation.api.IdeaMaterialEvidence
import me.quanebex.colorprism2.creation.api.IdeaQuestion
import me.quanebex.colorprism2.creation.api.IdeaSourceType
import me.quanebex.colorprism2.creation.api.JobId
import me.quanebex.colorprism2.creation.api.ProjectId
import me.quanebex.colorprism2.creation.api.UnderstandingRun
import me.quanebex.colorprism2.creation.core.net.AuthenticatedReadTransport
import me.quanebex.colorprism2.creation.core.net.FrozenCommandTransport
import me.quanebex.colorprism2.creation.core.net.FrozenHttpCommand
import me.quanebex.colorprism2.creation.core.net.HttpOutcome
import okhttp3.HttpUrl

/**
 * Keeps no mutable state of its own. Every call works only from its arguments and the two injected
 * transports, so calls need no particular order beyond what the server's session version enforces.
 */
class HttpCreationSessionWorkflowRepository(
    private val readTransport: AuthenticatedReadTransport,
    private val commandTransport: FrozenCommandTransport,
) : CreationSessionWorkflowRepository {
    override suspend fun findCreatedProject(
        sessionId: String,
    ): CreationResult<ProjectId?> {
        invalidId(sessionId)?.let { return CreationResult.Failure(it) }
        // The decoder must confirm the session id matches, so a response for another session
        // becomes an Unknown failure rather than a wrong answer.
        return read(path("creation-sessions", sessionId)) { root ->
            val session = root.requiredObject("session")
            require(session.requiredString("id") == sessionId) {
                "Session response does not match the requested session"
            }
            when (session.requiredString("status")) {
                "consumed" -> {
                    // JsonNull is itself a JsonPrimitive but not a string, so an explicit null is
                    // rejected here just like a missing key.
                    val primitive = session["consumed_by_project_id"] as? JsonPrimitive
                    require(primitive != null && primitive.isString) { "Missing consumed project" }
                    val content = primitive.content
                    // The project id must be non-blank and at most 128 characters, the same bound
                    // invalidId applies to outgoing ids.
                    require(content.isNotBlank() && invalidId(content) == null) { "Invalid consumed project" }
                    ProjectId(content)
                }
                "open", "canceled" -> null
                else -> throw IllegalArgumentException("Unknown session status")
            }
        }
    }

    override suspend fun requestUnderstanding(context: AlbumCreationContext): CreationResult<JobId> {
        invalidContext(context)?.let { return CreationResult.Failure(it) }
        // The capability read comes before any write. If it fails (for example Offline or
        // Unknown), that failure is returned as-is and no job is requested.
        val outputProfile = albumOutputProfile().let { profile ->
            when (profile) {
                is CreationResult.Failure -> return profile
                is CreationResult.Success -> profile.value
            }
        }
        // Putting the profile into the phase gives a compact and a legacy request different
        // operation identities, even when all other inputs are equal.
        val phase = when (outputProfile) {
            "compact-v1" -> "understanding:compact-v1"
            else -> "understanding"
        }
        val body = buildJsonObject {
            put("expected_version", context.sessionVersion)
            // output_profile is sent only for the compact profile, so legacy requests carry the
            // same body shape as when the capability is absent.
            if (outputProfile == "compact-v1") put("output_profile", outputProfile)
            // Asset ids are sent in the context's order, which the identity also encodes through a
            // comma join.
            put("asset_ids", JsonArray(context.orderedAssetIds.map { JsonPrimitive(it) }))
            put("consent_grant_id", context.consentGrantId)
            put("client_operation_id", operationIdentity(phase, context))
        }
        // writeJob recomputes operationIdentity from the same phase, so the idempotency key equals
        // the client_operation_id placed in the body.
        return writeJob(
            phase = phase,
            context = context,
            relativePath = path("creation-sessions", context.sessionId, "understanding-jobs"),
            body = body,
        )
    }

    override suspend fun getJobStatus(
        sessionId: String,
        jobId: JobId,
    ): CreationResult<CreationSessionJob> {
        invalidId(sessionId)?.let { return CreationResult.Failure(it) }
        invalidId(jobId.value)?.let { return CreationResult.Failure(it) }
        return read(path("creation-sessions", sessionId, "jobs", jobId.value)) { root ->
            root.requiredObject("job").toCreationSessionJob().also {
                // A job object for a different id fails the require check and surfaces as an
                // Unknown failure.
                require(it.id == jobId) { "Job response does not match the requested job" }
            }
        }
    }

    override suspend fun listUnderstandingRuns(
        sessionId: String,
    ): CreationResult<List<UnderstandingRun>> {
        invalidId(sessionId)?.let { return CreationResult.Failure(it) }
        // If any item is not a JSON object or lacks a required field, the whole list fails rather
        // than being partly returned.
        return read(path("creation-sessions", sessionId, "understanding-runs")) { root ->
            root.requiredArray("items").map { it.jsonObject.toUnderstandingRun() }
        }
    }

    override suspend fun requestIdeas(
        context: AlbumCreationContext,
        understandingRunId: String,
        answers: Map<String, String>,
    ): CreationResult<JobId> {
        invalidContext(context)?.let { return CreationResult.Failure(it) }
        invalidId(understandingRunId)?.let { return CreationResult.Failure(it) }
        answers.invalidAnswers()?.let { return CreationResult.Failure(it) }
        val outputProfile = albumOutputProfile().let { profile ->
            when (profile) {
                is CreationResult.Failure -> return profile
                is CreationResult.Success -> profile.value
            }
        }
        // Sorting by key makes the identity and the answer snapshot independent of the caller's
        // map order. For example, {b=2, a=1} becomes {"a":"1","b":"2"} in both places.
        val sortedAnswers = answers.toSortedMap()
        val phase = when (outputProfile) {
            "compact-v1" -> "ideas:compact-v1"
            else -> "ideas"
        }
        // The identity embeds the run id and the serialized answers, so changing any answer gives
        // a new operation identity and idempotency key.
        val identity = "$phase:$understandingRunId:${sortedAnswers.toJsonObject()}"
        val body = buildJsonObject {
            put("expected_version", context.sessionVersion)
            if (outputProfile == "compact-v1") put("output_profile", outputProfile)
            put("understanding_run_id", understandingRunId)
            put("answer_snapshot", sortedAnswers.toJsonObject())
            put("client_operation_id", operationIdentity(identity, context))
        }
        // The full identity string is passed as the phase, so the key matches the
        // client_operation_id computed a few lines above.
        return writeJob(
            phase = identity,
            context = context,
            relativePath = path("creation-sessions", context.sessionId, "idea-jobs"),
            body = body,
        )
    }

    override suspend fun listSessionIdeas(sessionId: String): CreationResult<List<Idea>> {
        invalidId(sessionId)?.let { return CreationResult.Failure(it) }
        // Only personalized ideas tied to this session are kept. Curated and unknown-source ideas
        // are dropped, and for duplicate ids the first occurrence wins.
        return read(path("creation-sessions", sessionId, "ideas")) { root ->
            root.requiredArray("items")
                .map { it.jsonObject.toIdea() }
                .filter { it.sourceType == IdeaSourceType.PERSONALIZED && it.creationSessionId == sessionId }
                .distinctBy { it.id }
        }
    }

    override suspend fun requestIdeaQuestions(
        context: AlbumCreationContext,
        ideaId: IdeaId,
        retryAfterJobId: JobId?,
    ): CreationResult<JobId> {
        invalidContext(context)?.let { return CreationResult.Failure(it) }
        invalidId(ideaId.value)?.let { return CreationResult.Failure(it) }
        retryAfterJobId?.let { id -> invalidId(id.value)?.let { return CreationResult.Failure(it) } }
        // With no retry job the phase ends in an empty segment, for example "questions:i1:". Each
        // distinct retry job id yields a distinct identity and therefore a distinct key.
        val phase = "questions:${ideaId.value}:${retryAfterJobId?.value.orEmpty()}"
        return writeJob(
            phase = phase,
            context = context,
            relativePath = path(
                "creation-sessions",
                context.sessionId,
                "ideas",
                ideaId.value,
                "question-jobs",
            ),
            body = buildJsonObject {
                put("expected_version", context.sessionVersion)
                put("client_operation_id", operationIdentity(phase, context))
            },
        )
    }

    override suspend fun selectIdea(
        context: AlbumCreationContext,
        ideaId: IdeaId,
        answers: Map<String, String>,
    ): CreationResult<AlbumCreationContext> {
        invalidContext(context)?.let { return CreationResult.Failure(it) }
        invalidId(ideaId.value)?.let { return CreationResult.Failure(it) }
        answers.invalidAnswers()?.let { return CreationResult.Failure(it) }
        val sortedAnswers = answers.toSortedMap()
        val phase = "select:${ideaId.value}:${sortedAnswers.toJsonObject()}"
        // This overload derives the identity from the full context (assets and consent included).
        // On success it returns the context with the session version the server reported.
        return when (val version =
            selectIdeaRequest(
                sessionId = context.sessionId,
                expectedVersion = context.sessionVersion,
                ideaId = ideaId,
                sortedAnswers = sortedAnswers,
                identity = operationIdentity(phase, context),
            )) {
            is CreationResult.Failure -> version
            is CreationResult.Success -> CreationResult.Success(
                context.copy(sessionVersion = version.value),
            )
        }
    }

    /**
     * This overload has no context, so its identity comes from selectionIdentity. It therefore
     * produces a different key than the context overload for the same selection.
     */
    override suspend fun selectIdea(
        sessionId: String,
        expectedVersion: Long,
        ideaId: IdeaId,
        answers: Map<String, String>,
    ): CreationResult<Long> {
        invalidId(sessionId)?.let { return CreationResult.Failure(it) }
        // Session versions start at 1. Zero or negative values are rejected locally.
        if (expectedVersion < 1L) return CreationResult.Failure(invalidRequest())
        invalidId(ideaId.value)?.let { return CreationResult.Failure(it) }
        answers.invalidAnswers()?.let { return CreationResult.Failure(it) }
        val sortedAnswers = answers.toSortedMap()
        return selectIdeaRequest(
            sessionId = sessionId,
            expectedVersion = expectedVersion,
            ideaId = ideaId,
            sortedAnswers = sortedAnswers,
            identity = selectionIdentity(sessionId, expectedVersion, ideaId, sortedAnswers),
        )
    }

    private suspend fun selectIdeaRequest(
        sessionId: String,
        expectedVersion: Long,
        ideaId: IdeaId,
        sortedAnswers: Map<String, String>,
        identity: String,
    ): CreationResult<Long> {
        // The body carries no client_operation_id, so the frozen command's clientOperationId ends
        // up null for selections.
        val body = buildJsonObject {
            put("expected_version", expectedVersion)
            put("selected_idea_id", ideaId.value)
            put("answers", sortedAnswers.toJsonObject())
        }
        return writeWithIdentity(
            method = "PATCH",
            identity = identity,
            relativePath = path("creation-sessions", sessionId),
            body = body,
        ) {
            val session = it.requiredObject("session")
            require(session.requiredString("id") == sessionId) {
                "Session response does not match the requested session"
            }
            val version = session.requiredLong("version")
            // A version equal to or below the one sent means the update did not take effect. That
            // is treated as a decode failure (Unknown), not as success.
            require(version > expectedVersion) { "Session version did not advance" }
            require(session.requiredString("status") == "open") { "Session is not open" }
            require(session.requiredString("selected_idea_id") == ideaId.value) {
                "Selected idea was not persisted"
            }
            version
        }
    }

    /**
     * The identity depends only on the session id, so every cancel of the same session reuses one
     * idempotency key.
     */
    override suspend fun cancelSession(sessionId: String): CreationResult<Unit> {
        invalidId(sessionId)?.let { return CreationResult.Failure(it) }
        // DELETE still sends a JSON body, the empty object "{}".
        return writeWithIdentity(
            method = "DELETE",
            identity = cancellationIdentity(sessionId),
            relativePath = path("creation-sessions", sessionId),
            body = JsonObject(emptyMap()),
        ) {
            val session = it.requiredObject("session")
            require(session.requiredString("id") == sessionId) {
                "Session response does not match the requested session"
            }
            require(session.requiredString("status") == "canceled") {
                "Session cancellation was not confirmed"
            }
        }
    }

    /**
     * Every job-creating call is a POST whose 2xx response must contain job.id. Anything else
     * decodes to Unknown.
     */
    private suspend fun writeJob(
        phase: String,
        context: AlbumCreationContext,
        relativePath: String,
        body: JsonObject,
    ): CreationResult<JobId> =
        write(
            method = "POST",
            phase = phase,
            context = context,
            relativePath = relativePath,
            body = body,
        ) { data -> JobId(data.requiredObject("job").requiredString("id")) }

    private suspend fun <T> write(
        method: String,
        phase: String,
        context: AlbumCreationContext,
        relativePath: String,
        body: JsonObject,
        decode: (JsonObject) -> T,
    ): CreationResult<T> {
        return writeWithIdentity(method, operationIdentity(phase, context), relativePath, body, decode)
    }

    private suspend fun <T> writeWithIdentity(
        method: String,
        identity: String,
        relativePath: String,
        body: JsonObject,
        decode: (JsonObject) -> T,
    ): CreationResult<T> {
        // Only IOException is mapped to Offline. Any other exception from the transport propagates
        // to the caller.
        val outcome = try {
            commandTransport.execute(
                FrozenHttpCommand(
                    id = CreationCommandId(identity),
                    method = method,
                    relativePath = relativePath,
                    jsonBody = body.toString(),
                    idempotencyKey = identity,
                    clientOperationId =
                        body["client_operation_id"]?.jsonPrimitive?.contentOrNull,
                ),
            )
        } catch (_: IOException) {
            return CreationResult.Failure(CreationFailure.Offline)
        }
        // Only 2xx reaches the decoder. All other statuses, including 3xx, go through toFailure.
        return if (outcome.status in 200..299) decodeOutcome(outcome, decode)
        else CreationResult.Failure(outcome.toFailure())
    }

    /**
     * A missing compact_album_story flag means the legacy profile. A present value that is not a
     * boolean (including null) fails the whole read as Unknown.
     */
    private suspend fun albumOutputProfile(): CreationResult<String> =
        read("capabilities") { root ->
            val enabled =
                root.requiredObject("features")["compact_album_story"]?.let {
                    requireNotNull(it.jsonPrimitive.booleanOrNull) {
                        "Invalid compact album capability"
                    }
                } ?: false
            if (enabled) "compact-v1" else "legacy"
        }

    /**
     * Shares the same status and exception mapping as writeWithIdentity, but sends a GET on the
     * read transport.
     */
    private suspend fun <T> read(
        relativePath: String,
        decode: (JsonObject) -> T,
    ): CreationResult<T> {
        val outcome = try {
            readTransport.get(relativePath)
        } catch (_: IOException) {
            return CreationResult.Failure(CreationFailure.Offline)
        }
        return if (outcome.status in 200..299) decodeOutcome(outcome, decode)
        else CreationResult.Failure(outcome.toFailure())
    }

    /**
     * Parse errors, non-object roots and failed require checks all surface as
     * IllegalArgumentException (SerializationException extends it). Each becomes Unknown carrying
     * the transport's request id, not one from the body.
     */
    private fun <T> decodeOutcome(
        outcome: HttpOutcome,
        decode: (JsonObject) -> T,
    ): CreationResult<T> =
        try {
            val root = JSON.parseToJsonElement(outcome.body).jsonObject
            CreationResult.Success(decode(root))
        } catch (_: IllegalArgumentException) {
            CreationResult.Failure(CreationFailure.Unknown(outcome.requestId))
        }

    /**
     * Every digest in the asset map must be a full-string match of 64 lowercase hex characters.
     * Uppercase hex or a non-primitive value fails the run. An empty map passes the check.
     */
    private fun JsonObject.toUnderstandingRun(): UnderstandingRun {
        val map = requiredObject("asset_sha256_map").mapValues { (_, v) ->
            v.jsonPrimitive.content
        }
        require(map.values.all { it.matches(SHA256_PATTERN) }) { "Invalid asset digest" }
        return UnderstandingRun(
            id = requiredString("id"),
            creationSessionId = requiredString("creation_session_id"),
            sessionVersion = requiredLong("session_version"),
            orderedAssetIds = requiredStringArray("ordered_asset_ids"),
            assetSha256Map = map,
            consentGrantId = requiredString("consent_grant_id"),
            evidenceIds = requiredStringArray("evidence_ids"),
            modelId = requiredString("model_id"),
            extractorVersion = requiredString("extractor_version"),
            schemaVersion = requiredString("schema_version"),
            createdAt = requiredString("created_at"),
            completedAt = requiredString("completed_at"),
        )
    }

    /**
     * Required fields must be non-empty strings. Optional ones map missing or null to null, and
     * optional arrays default to empty.
     */
    private fun JsonObject.toIdea(): Idea {
        val rawSource = requiredString("source_type")
        val sourceType =
            when (rawSource) {
                "curated" -> IdeaSourceType.CURATED
                "personalized" -> IdeaSourceType.PERSONALIZED
                else -> IdeaSourceType.UNKNOWN
            }
        return Idea(
            id = IdeaId(requiredString("id")),
            sourceType = sourceType,
            rawSourceType = rawSource,
            title = requiredString("title"),
            summary = requiredString("summary"),
            rationale = nullableString("rationale").orEmpty(),
            sourceEvidenceIds =
                optionalArray("source_evidence_ids").map { it.jsonPrimitive.content },
            materialEvidence =
                optionalArray("material_evidence").map { it.jsonObject.toMaterialEvidence() },
            mediaReferences = toIdeaMediaReferences(),
            creationSessionId = nullableString("creation_session_id"),
            understandingRunId = nullableString("understanding_run_id"),
            questionSet =
                optionalArray("question_set").map { it.jsonObject.toQuestion() },
            questionSetReady =
                this["question_set_ready"]?.let {
                    // question_set_ready defaults to true only when the key is absent. An explicit
                    // null or a non-boolean fails the decode.
                    requireNotNull(it.jsonPrimitive.booleanOrNull) { "Invalid question readiness" }
                } ?: true,
            modelId = nullableString("model_id"),
            promptVersion = nullableString("prompt_version"),
            schemaVersion = nullableString("schema_version"),
            expiresAt = nullableString("expires_at"),
            // Unknown source types keep their raw payload for later interpretation.
            rawPayload =
                if (sourceType == IdeaSourceType.UNKNOWN) toString() else null,
        )
    }

    /**
     * An unrecognized status maps to UNKNOWN instead of failing. An error field that is not an
     * object is treated as no error.
     */
    private fun JsonObject.toCreationSessionJob(): CreationSessionJob {
        val error = this["error"] as? JsonObject
        return CreationSessionJob(
            id = JobId(requiredString("id")),
            status = when (requiredString("status")) {
                "queued" -> CreationSessionJobStatus.QUEUED
                "running" -> CreationSessionJobStatus.RUNNING
                "succeeded" -> CreationSessionJobStatus.SUCCEEDED
                "failed" -> CreationSessionJobStatus.FAILED
                else -> CreationSessionJobStatus.UNKNOWN
            },
            stage = nullableString("stage"),
            failureCode = error?.nullableString("code"),
            failureMessage = error?.nullableString("message")?.take(MAX_FAILURE_MESSAGE_LENGTH),
            retryable = error?.get("retryable")?.jsonPrimitive?.booleanOrNull == true,
            userAction = error?.nullableString("user_action"),
        )
    }

    private fun JsonObject.toMaterialEvidence(): IdeaMaterialEvidence =
        IdeaMaterialEvidence(
            evidenceId = requiredString("evidence_id"),
            summary = requiredString("summary"),
        )

    private fun JsonObject.toQuestion(): IdeaQuestion =
        IdeaQuestion(
            id = requiredString("id"),
            prompt = requiredString("prompt"),
            options = optionalArray("options").map { it.jsonPrimitive.content },
            allowCustom = requiredBoolean("allow_custom"),
            skippable = requiredBoolean("skippable"),
        )

    /**
     * A valid context has a session id and consent id of 1 to 128 characters, a version of at
     * least 1, and 1 to 70 distinct asset ids, each 1 to 128 characters long.
     */
    private fun invalidContext(context: AlbumCreationContext): CreationFailure? = when {
        invalidId(context.sessionId) != null -> invalidRequest()
        context.sessionVersion < 1L -> invalidRequest()
        context.orderedAssetIds.size !in 1..70 -> invalidRequest()
        context.orderedAssetIds.distinct().size != context.orderedAssetIds.size ->
            invalidRequest()
        context.orderedAssetIds.any { invalidId(it) != null } -> invalidRequest()
        invalidId(context.consentGrantId) != null -> invalidRequest()
        else -> null
    }

    /**
     * Up to 20 answers are allowed, with keys of 1 to 128 characters and values of at most 500.
     * Empty values are allowed.
     */
    private fun Map<String, String>.invalidAnswers(): CreationFailure? = when {
        size > 20 -> invalidRequest()
        any { (key, value) -> key.isEmpty() || key.length > 128 || value.length > 500 } ->
            invalidRequest()
        else -> null
    }

    /**
     * Lengths count UTF-16 chars. Whitespace-only ids pass this check.
     */
    private fun invalidId(value: String): CreationFailure? =
        if (value.isEmpty() || value.length > 128) invalidRequest() else null

    /**
     * All local validation failures share this one Rejected value with no request id.
     */
    private fun invalidRequest(): CreationFailure =
        CreationFailure.Rejected("invalid_request", null, "review_inputs")

    /**
     * The fields are joined with "|". For example, phase "understanding", session "s1", version 3,
     * assets [a, b] and consent "c" give the seed "understanding|s1|3|a,b|c". Bumping the session
     * version therefore yields a new key.
     */
    private fun operationIdentity(phase: String, context: AlbumCreationContext): String =
        workflowIdentity(
            listOf(
                phase,
                context.sessionId,
                context.sessionVersion.toString(),
                context.orderedAssetIds.joinToString(","),
                context.consentGrantId,
            ).joinToString("|"),
        )

    /**
     * The "cancel|" prefix separates this seed from operation seeds, which begin with a phase.
     */
    private fun cancellationIdentity(sessionId: String): String =
        workflowIdentity("cancel|$sessionId")

    /**
     * The seed includes the expected version, so a selection retried after the version has moved
     * gets a new key.
     */
    private fun selectionIdentity(
        sessionId: String,
        expectedVersion: Long,
        ideaId: IdeaId,
        sortedAnswers: Map<String, String>,
    ): String =
        workflowIdentity(
            "select|$sessionId|$expectedVersion|${ideaId.value}|${sortedAnswers.toJsonObject()}",
        )

    // Deterministic identity: truncated hex SHA-256 of the seed.
    private fun workflowIdentity(seed: String): String =
        "workflow-" +
            MessageDigest.getInstance("SHA-256")
                .digest(seed.toByteArray())
                .joinToString("") { "%02x".format(it) }
                .take(48)

    /**
     * Entries are added in the map's iteration order, which is why callers pass a sorted map when
     * the JSON text feeds an identity.
     */
    private fun Map<String, String>.toJsonObject(): JsonObject =
        buildJsonObject { forEach { (key, value) -> put(key, JsonPrimitive(value)) } }

    // Builds an encoded relative path; the scheme and host are only placeholders for HttpUrl.
    private fun path(vararg segments: String): String =
        HttpUrl.Builder()
            .scheme("https")
            .host("localhost")
            .apply { segments.forEach(::addPathSegment) }
            .build()
            .encodedPath
            .removePrefix("/")

    /**
     * Rejects a missing key, JSON null and the empty string alike. A number primitive is accepted
     * as its text, so 42 becomes "42".
     */
    private fun JsonObject.requiredString(name: String): String =
        requireNotNull(nullableString(name)) { "Missing $name" }.also { require(it.isNotEmpty()) { "Missing $name" } }

    /**
     * An object or array value makes jsonPrimitive throw IllegalArgumentException, which the
     * decoder reports as Unknown.
     */
    private fun JsonObject.nullableString(name: String): String? =
        when (val value = this[name]) {
            null, JsonNull -> null
            else -> value.jsonPrimitive.contentOrNull
        }

    /**
     * Zero and negative values are reported as missing, which enforces the version-starts-at-1
     * rule on responses too.
     */
    private fun JsonObject.requiredLong(name: String): Long =
        this[name]?.jsonPrimitive?.longOrNull?.takeIf { it >= 1L }
            ?: throw IllegalArgumentException("Missing $name")

    private fun JsonObject.requiredBoolean(name: String): Boolean =
        this[name]?.jsonPrimitive?.booleanOrNull
            ?: throw IllegalArgumentException("Missing $name")

    private fun JsonObject.requiredObject(name: String): JsonObject =
        requireNotNull(this[name] as? JsonObject) { "Missing $name" }

    private fun JsonObject.requiredArray(name: String): JsonArray =
        requireNotNull(this[name] as? JsonArray) { "Missing $name" }

    /**
     * A missing key, null or any non-array value all give an empty array.
     */
    private fun JsonObject.optionalArray(name: String): JsonArray =
        this[name] as? JsonArray ?: JsonArray(emptyList())

    /**
     * Each element must be a primitive with non-empty content. A bad element fails the whole
     * decode.
     */
    private fun JsonObject.requiredStringArray(name: String): List<String> =
        requiredArray(name).map { element ->
            element.jsonPrimitive.content.also { require(it.isNotEmpty()) { "Invalid $name" } }
        }

    /**
     * A body that is not JSON, or has no error object, falls back to code "http_<status>" and the
     * transport's request id. For example, a 503 with an HTML body yields code "http_503" and maps
     * to Offline.
     */
    private fun HttpOutcome.toFailure(): CreationFailure {
        val error = runCatching { JSON.parseToJsonElement(body).jsonObject["error"]?.jsonObject }.getOrNull()
        val code = error?.nullableString("code") ?: "http_$status"
        val serverRequestId = error?.nullableString("request_id") ?: requestId
        val action = error?.nullableString("user_action")
        return when {
            // identity_revoked must be checked before the generic 401 case, or it would be
            // reported as AuthenticationRequired.
            status == 401 && code == "identity_revoked" -> CreationFailure.IdentityRevoked
            status == 401 -> CreationFailure.AuthenticationRequired
            status == 409 -> CreationFailure.Conflict(code, serverRequestId)
            // Timeouts, too-early, rate limiting and every 5xx are reported as Offline. Their
            // server code and request id are dropped.
            status == 408 || status == 425 || status == 429 || status >= 500 ->
                CreationFailure.Offline
            else -> CreationFailure.Rejected(code, serverRequestId, action)
        }
    }

    private companion object {
        /**
         * One shared parser handles both success and error bodies.
         */
        val JSON = Json { ignoreUnknownKeys = true }
        /**
         * Used with matches, so the whole string must fit the pattern, not just a substring.
         */
        val SHA256_PATTERN = Regex("[a-f0-9]{64}")
        /**
         * Caps server-supplied failure messages at 240 characters.
         */
        const val MAX_FAILURE_MESSAGE_LENGTH = 240
    }
}
