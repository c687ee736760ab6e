/*
 * Talks to a preview backend over HTTP: it requests a cost and readiness quote for one draft scene
 * revision, fetches a rendered preview artifact, and records consent to send assets for preview
 * generation. Writes go out as FrozenHttpCommand objects through the command transport with an
 * idempotency key, and the single read uses the authenticated read transport. Each public method
 * checks its ids first and returns an invalid_request failure without touching the network. An
 * IOException becomes Offline, a non-2xx status goes through toFailure, and a 2xx body goes
 * through parse, where any IllegalArgumentException from the required* helpers or a require check
 * becomes an Unknown failure. Private mappers turn job, draft revision, scene and binding JSON
 * into API types and map unrecognised wire strings to UNKNOWN members.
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
import kotlinx.serialization.json.add
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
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
import me.quanebex.colorprism2.creation.api.CreativeBlueprint
import me.quanebex.colorprism2.creation.api.DirectorIntent
import me.quanebex.colorprism2.creation.api.DraftRevision
import me.quanebex.colorprism2.creation.api.DraftScene
import me.quanebex.colorprism2.creation.api.JobId
import me.quanebex.colorprism2.creation.api.OutputSettingsRequest
import me.quanebex.colorprism2.creation.api.PreviewArtifact
import me.quanebex.colorprism2.creation.api.PreviewJobContext
import me.quanebex.colorprism2.creation.api.PreviewQuote
import me.quanebex.colorprism2.creation.api.PreviewQuoteReadiness
import me.quanebex.colorprism2.creation.api.PreviewRepository
import me.quanebex.colorprism2.creation.api.PreviewStatus
import me.quanebex.colorprism2.creation.api.ProjectAssetId
import me.quanebex.colorprism2.creation.api.ProjectId
import me.quanebex.colorprism2.creation.api.QuoteBlockingIssue
import me.quanebex.colorprism2.creation.api.SceneBinding
import me.quanebex.colorprism2.creation.api.SceneBindingId
import me.quanebex.colorprism2.creation.api.SceneGenerationMode
import me.quanebex.colorprism2.creation.api.SceneId
import me.quanebex.colorprism2.creation.api.SceneProviderInputMode
import me.quanebex.colorprism2.creation.api.SceneSourceMode
import me.quanebex.colorprism2.creation.core.net.AuthenticatedReadTransport
import me.quanebex.colorprism2.creation.core.net.FrozenCommandTransport
import me.quanebex.colorprism2.creation.core.net.FrozenHttpCommand
import me.quanebex.colorprism2.creation.core.net.HttpOutcome

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/** HTTP implementation of the typed preview quote, consent, artifact, and job contract. */
public class HttpPreviewRepository(
    private val readTransport: AuthenticatedReadTransport,
    private val commandTransport: FrozenCommandTransport,
    private val idempotencyKeyFactory: () -> String = { UUID.randomUUID().toString() },
    private val commandIdFactory: (namespace: String) -> String = { namespace -> "preview-$namespace-${UUID.randomUUID()}" },
) : PreviewRepository {
    // Posts a quote request for one scene at an expected revision and decodes the returned quote.
    // Unlike grantPreviewConsent, the idempotency key comes from idempotencyKeyFactory on each
    // call, so with the default factory two calls carry two different keys.
    override suspend fun requestQuote(
        projectId: String,
        sceneId: String,
        expectedRevision: Long,
    ): CreationResult<PreviewQuote> {
        // A revision of 0 or below, or a blank or over-long id, is rejected locally with no
        // request sent.
        if (!projectId.validId() || !sceneId.validId() || expectedRevision < 1) return invalidRequest()
        // With the default factory and sceneId "s1", the command id is "preview-quote-s1-"
        // followed by a random UUID.
        val commandId = CreationCommandId(commandIdFactory("quote-$sceneId"))
        val path = path("projects", projectId, "preview-quotes")
        val body = buildJsonObject {
            put("scene_id", sceneId)
            put("expected_revision", expectedRevision)
        }.toString()
        val operationId = idempotencyKeyFactory()
        val command = FrozenHttpCommand(commandId, "POST", path, body, operationId)
        // execute returns null only when the transport threw an IOException, so that case alone
        // maps to Offline.
        val first = execute(command) ?: return offline()
        if (first.status !in 200..299) return first.toFailure()
        return first.parse { root ->
            val quote = root.requiredObject("quote")
            val target = quote.requiredObject("target")
            val uploadScope = quote.requiredObject("upload_scope")
            val readinessValue = quote.requiredString("readiness")
            // The quote must target a draft revision; any other kind makes require throw, and
            // parse turns that into an Unknown failure.
            require(target.requiredString("kind") == "draft_revision")
            // sceneId prefers target.scene_id and otherwise falls back to the first entry of
            // plan_summary.scenes. plan_summary is read only when target lacks scene_id, and an
            // empty scenes array ends in the explicit Missing scene_id throw. expectedRevision
            // falls back to the caller's value when the quote has no numeric revision.
            PreviewQuote(
                id = quote.requiredString("id"),
                projectId = projectId,
                sceneId = target.nullableString("scene_id")
                    ?: quote.requiredObject("plan_summary")
                        .requiredArray("scenes")
                        .firstOrNull()
                        ?.jsonObject
                        ?.requiredString("scene_id")
                    ?: throw IllegalArgumentException("Missing scene_id"),
                revisionId = target.requiredString("revision_id"),
                expectedRevision = quote["revision"]?.jsonPrimitive?.longOrNull ?: expectedRevision,
                readiness = readinessValue.toPreviewReadiness(),
                rawReadiness = readinessValue,
                blockingIssues = quote.optionalArray("blocking_issues").map { element ->
                    val issue = element.jsonObject
                    // A missing blocking_issues array yields an empty list; each issue needs a
                    // non-empty code, but its message may be absent.
                    QuoteBlockingIssue(
                        code = issue.requiredString("code"),
                        message = issue.nullableString("message"),
                    )
                },
                assetIds = uploadScope.requiredArray("asset_ids").map { it.jsonPrimitive.content },
                consentGrantIds = uploadScope.requiredArray("consent_grant_ids").map { it.jsonPrimitive.content },
                purposes = uploadScope.requiredArray("purposes").map { it.jsonPrimitive.content },
                sendsMediaToExternalProvider = uploadScope.requiredBoolean("sends_media_to_external_provider"),
                estimatedCostMinor = quote.nullableLong("estimated_cost_minor"),
                maxCostMinor = quote.nullableLong("max_cost_minor"),
                currency = quote.nullableString("currency"),
                expiresAt = quote.requiredString("expires_at").also(::requireDateTime),
            )
        }
    }

    // Fetches one preview and rejects the whole response unless every artifact field passes its
    // format check.
    override suspend fun getPreview(previewId: String): CreationResult<PreviewArtifact> {
        if (!previewId.validId()) return invalidRequest()
        // Only an IOException counts as offline; any other exception from the read transport
        // propagates to the caller.
        val response = try {
            readTransport.get(path("previews", previewId))
        } catch (_: IOException) {
            return offline()
        }
        if (response.status !in 200..299) return response.toFailure()
        return response.parse { root ->
            val artifact = root.requiredObject("preview")
            // The URL is kept only if OkHttp can parse it, its scheme is http or https, and it has
            // no user name, password or fragment. The stored url is re-serialised from the parsed
            // HttpUrl, so it is OkHttp's canonical form rather than the raw string.
            val previewUrl = artifact.requiredString("url")
                .toHttpUrlOrNull()
                ?.takeIf {
                    (it.scheme == "https" || it.scheme == "http") &&
                        it.username.isEmpty() &&
                        it.password.isEmpty() &&
                        it.fragment == null
                } ?: throw IllegalArgumentException("Invalid preview URL")
            // The raw status string is kept beside the mapped enum, so values mapped to UNKNOWN
            // can still be inspected.
            val status = artifact.requiredString("status")
            // The sha256 and input_hash values must be 64 lowercase hex characters.
            // content_length, width and height must be positive, and mime_type must start with
            // image/. Any failed check turns the whole result into Unknown.
            PreviewArtifact(
                id = artifact.requiredString("id"),
                projectId = artifact.requiredString("project_id"),
                sceneId = artifact.requiredString("scene_id"),
                revisionId = artifact.requiredString("revision_id"),
                status = status.toPreviewStatus(),
                rawStatus = status,
                url = previewUrl.toString(),
                urlExpiresAt = artifact.requiredString("url_expires_at").also(::requireDateTime),
                sha256 = artifact.requiredString("sha256").also { require(SHA256.matches(it)) },
                contentLength = artifact.requiredLong("content_length").also { require(it > 0) },
                mimeType = artifact.requiredString("mime_type").also { require(it.startsWith("image/")) },
                width = artifact.requiredInt("width").also { require(it > 0) },
                height = artifact.requiredInt("height").also { require(it > 0) },
                inputHash = artifact.requiredString("input_hash").also { require(SHA256.matches(it)) },
                providerVersion = artifact.requiredString("provider_version"),
            )
        }
    }

    // Records project-scoped consent for the assets named by a quote.
    override suspend fun grantPreviewConsent(
        projectId: String,
        assetIds: List<String>,
        quoteId: String,
    ): CreationResult<Unit> {
        // Requires 1 to MAX_PREVIEW_ASSETS distinct valid ids; for example, ["a", "a"] has a
        // distinct size of 1 against a list size of 2, so it is rejected.
        if (!projectId.validId() || !quoteId.validId() || assetIds.isEmpty() ||
            assetIds.size > MAX_PREVIEW_ASSETS || assetIds.distinct().size != assetIds.size ||
            !assetIds.all { it.validId() }
        ) {
            return invalidRequest()
        }
        val commandId = CreationCommandId(commandIdFactory("consent-$quoteId"))
        val path = path("consent-grants")
        // The body always uses project scope, the single preview purpose, the fixed policy version
        // and an empty client_asset_ids array; only the project and asset ids vary.
        val body = buildJsonObject {
            put("scope_type", "project")
            put("scope_id", projectId)
            put("purposes", buildJsonArray { add(PREVIEW_PURPOSE) })
            put("policy_version", PREVIEW_POLICY_VERSION)
            put("client_asset_ids", JsonArray(emptyList()))
            put("asset_ids", buildJsonArray { assetIds.forEach { add(it) } })
        }.toString()
        // The key is derived from the project and quote, so repeated consent for one quote
        // reuses the same idempotency key.
        val operationId = stableOperationKey("preview-consent-$projectId", quoteId)
        val command = FrozenHttpCommand(commandId, "POST", path, body, operationId)
        val response = execute(command) ?: return offline()
        if (response.status !in 200..299) return response.toFailure()
        // Success needs only a non-blank grant id, and the id itself is discarded. requiredString
        // already rejects an empty id, and isNotBlank also rejects an id made only of whitespace.
        return response.parse { root ->
            require(root.requiredObject("grant").requiredString("id").isNotBlank())
        }
    }

    // Absorbs only IOException; cancellation and every other exception still reach the caller.
    private suspend fun execute(command: FrozenHttpCommand): HttpOutcome? = try {
        commandTransport.execute(command)
    } catch (_: IOException) {
        null
    }

    // Both the job kind and its context kind must be preview, or require throws. Allowed actions
    // other than cancel and view_result are dropped rather than failing. The error code is read
    // only when error is a JSON object, and project_id may be absent.
    private fun JsonObject.toPreviewJob(): CreationJob {
        val kind = requiredString("kind")
        val status = requiredString("status")
        require(kind == "preview")
        val context = requiredObject("context")
        require(context.requiredString("kind") == "preview")
        return CreationJob(
            JobId(requiredString("id")),
            nullableString("project_id")?.let { ProjectId(it) },
            status.toJobStatus(),
            nullableString("stage"),
            (this["error"] as? JsonObject)?.nullableString("code"),
            CreationJobKind.PREVIEW,
            kind,
            status,
            optionalArray("allowed_actions").mapNotNull { element ->
                when (element.jsonPrimitive.contentOrNull) {
                    "cancel" -> CreationJobAction.CANCEL
                    "view_result" -> CreationJobAction.VIEW_RESULT
                    else -> null
                }
            }.toSet(),
            previewContext = PreviewJobContext(
                context.requiredString("preview_id"),
                context.requiredString("quote_id"),
                context.requiredString("scene_id"),
                context.requiredString("revision_id"),
                context.requiredString("client_operation_id"),
            ),
        )
    }

    // Scenes are ordered by position and then by id string, so equal positions still get a stable
    // order; positions 2, 1, 1 with ids b, c, a come out as a, c, b. A missing story_direction
    // becomes an empty string.
    private fun JsonObject.toDraftRevision(): DraftRevision {
        val id = requiredString("id")
        val revision = requiredLong("revision")
        val storyDirection = nullableString("story_direction") ?: ""
        val parentRevisionId = nullableString("parent_revision_id")
        val outputSettings: OutputSettingsRequest = OutputSettingsJsonCodec.decode(this["output_settings"])
        val scenes = requiredArray("scenes")
            .map { it.jsonObject.toDraftScene() }
            .sortedWith(compareBy<DraftScene> { it.position }.thenBy { it.id.value })
        val blueprint: CreativeBlueprint? = CreativeBlueprintJsonCodec.decodeBlueprint(this["creative_blueprint"])
        return DraftRevision(id, revision, storyDirection, parentRevisionId, scenes, outputSettings, blueprint)
    }

    // Source and generation modes map to enums with an UNKNOWN fallback, and both raw strings are
    // passed on to DraftScene beside them. Missing title, description and narration become empty
    // strings, while target_duration_ms and position are required.
    private fun JsonObject.toDraftScene(): DraftScene {
        val sourceMode = requiredString("source_mode")
        val generationMode = requiredString("generation_mode")
        val providerInputMode = nullableString("provider_input_mode")
        val id = SceneId(requiredString("id"))
        val position = requiredInt("position")
        val title = nullableString("title") ?: ""
        val description = nullableString("description") ?: ""
        val narration = nullableString("narration") ?: ""
        val targetDurationMs = requiredLong("target_duration_ms")
        val source = when (sourceMode) {
            "KEEP_ORIGINAL" -> SceneSourceMode.KEEP_ORIGINAL
            "GENERATION_REFERENCE" -> SceneSourceMode.GENERATION_REFERENCE
            else -> SceneSourceMode.UNKNOWN
        }
        val generation = when (generationMode) {
            "NONE" -> SceneGenerationMode.NONE
            "IMAGE_TO_VIDEO" -> SceneGenerationMode.IMAGE_TO_VIDEO
            "REFERENCE_IMAGE" -> SceneGenerationMode.REFERENCE_IMAGE
            else -> SceneGenerationMode.UNKNOWN
        }
        // Bindings are optional and are sorted the same way as scenes: by position, then by id.
        val bindings = optionalArray("bindings")
            .map { it.jsonObject.toBinding() }
            .sortedWith(compareBy<SceneBinding> { it.position }.thenBy { it.id.value })
        // The provider input mode is derived from the raw generation mode string, not from the
        // mapped enum.
        val providerInput = providerInputMode.toProviderInputMode(generationMode)
        val motionPrompt = nullableString("motion_prompt")
        val previewAdoptionId = nullableString("preview_adoption_id")
        val selectedStillCandidateId = nullableString("selected_still_candidate_id")
        val selectedClipCandidateId = nullableString("selected_clip_candidate_id")
        val directorIntent: DirectorIntent? = CreativeBlueprintJsonCodec.decodeDirectorIntent(this["director_intent"])
        return DraftScene(
            id,
            position,
            title,
            description,
            narration,
            targetDurationMs,
            source,
            sourceMode,
            generation,
            generationMode,
            bindings,
            providerInput,
            providerInputMode,
            motionPrompt,
            previewAdoptionId,
            selectedStillCandidateId,
            selectedClipCandidateId,
            directorIntent,
        )
    }

    // role is kept as a raw string, and in_ms and out_ms are optional.
    private fun JsonObject.toBinding(): SceneBinding = SceneBinding(
        SceneBindingId(requiredString("id")),
        ProjectAssetId(requiredString("asset_id")),
        requiredString("role"),
        requiredInt("position"),
        nullableLong("in_ms"),
        nullableLong("out_ms"),
    )

    // Image-to-video scenes without an explicit provider input mode default to the first-frame mode.
    private fun String?.toProviderInputMode(generationMode: String): SceneProviderInputMode? = when {
        this == null && generationMode == "IMAGE_TO_VIDEO" -> SceneProviderInputMode.I2V_FIRST_FRAME
        // For any other generation mode, an absent provider mode stays null rather than UNKNOWN,
        // so "not given" and "unrecognised" remain distinct; "NONE" with no mode gives null.
        this == null -> null
        this == SceneProviderInputMode.I2V_FIRST_FRAME.wireValue -> SceneProviderInputMode.I2V_FIRST_FRAME
        this == SceneProviderInputMode.R2VA_REFERENCE_IMAGES.wireValue -> SceneProviderInputMode.R2VA_REFERENCE_IMAGES
        else -> SceneProviderInputMode.UNKNOWN
    }

    // The body is decoded with ignoreUnknownKeys. kotlinx.serialization parse errors extend
    // IllegalArgumentException, so malformed JSON lands in the same Unknown failure, carrying the
    // outcome's requestId.
    private fun <T> HttpOutcome.parse(block: (JsonObject) -> T): CreationResult<T> = try {
        CreationResult.Success(block(JSON.parseToJsonElement(body).jsonObject))
    } catch (_: IllegalArgumentException) {
        // Catch only malformed-response parsing; other faults propagate.
        CreationResult.Failure(CreationFailure.Unknown(requestId))
    }

    // The error object is optional, and runCatching hides any unreadable body. A 404 with no body
    // therefore becomes Rejected with code "http_404" and the transport's request id.
    private fun HttpOutcome.toFailure(): CreationResult.Failure {
        val error = runCatching { JSON.parseToJsonElement(body).jsonObject["error"]?.jsonObject }.getOrNull()
        val code = error?.nullableString("code") ?: "http_$status"
        val responseRequestId = error?.nullableString("request_id") ?: requestId
        val userAction = error?.nullableString("user_action")
        return CreationResult.Failure(
            when {
                // identity_revoked must be tested before the generic 401 case, or it would be
                // reported as AuthenticationRequired.
                status == 401 && code == "identity_revoked" -> CreationFailure.IdentityRevoked
                status == 401 -> CreationFailure.AuthenticationRequired
                status == 409 -> CreationFailure.Conflict(code, responseRequestId)
                // Timeouts, too-early responses, rate limits and every 5xx status are reported as
                // Offline whatever their code, so a 503 is never Rejected.
                status == 408 || status == 425 || status == 429 || status >= 500 ->
                    CreationFailure.Offline
                else -> CreationFailure.Rejected(code, responseRequestId, userAction)
            }
        )
    }

    // Produces the lowercase hex SHA-256 of "scope|operationId" in UTF-8, two digits per byte and
    // 64 characters in all. The same inputs always give the same key.
    private fun stableOperationKey(scope: String, operationId: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest("$scope|$operationId".toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    // Carries no request id because no request was made, and it suggests correcting the input.
    private fun <T> invalidRequest(): CreationResult<T> =
        CreationResult.Failure(CreationFailure.Rejected("invalid_request", null, "correct_input"))

    private fun <T> offline(): CreationResult<T> = CreationResult.Failure(CreationFailure.Offline)

    // Uses OkHttp only to percent-encode each segment, so an id stays one segment:
    // path("previews", "a b/c") gives "previews/a%20b%2Fc". The host is a placeholder, and the
    // leading slash is removed so the result is a relative path.
    private fun path(vararg segments: String): String {
        val url = HttpUrl.Builder().scheme("https").host("localhost")
        segments.forEach { url.addPathSegment(it) }
        return url.build().encodedPath.removePrefix("/")
    }

    // Ids need only be non-blank and at most MAX_ID_LENGTH characters; there is no character
    // restriction, because path encodes whatever is passed.
    private fun String.validId(): Boolean = isNotBlank() && length <= MAX_ID_LENGTH

    // Accepts ISO-8601 date-times with an offset. A parse failure is rethrown as
    // IllegalArgumentException so that parse catches it.
    private fun requireDateTime(value: String) {
        try {
            OffsetDateTime.parse(value)
        } catch (exception: DateTimeParseException) {
            throw IllegalArgumentException("Invalid expiry", exception)
        }
    }

    private fun String.toPreviewReadiness() = when (this) {
        "ready" -> PreviewQuoteReadiness.READY
        "blocked" -> PreviewQuoteReadiness.BLOCKED
        else -> PreviewQuoteReadiness.UNKNOWN
    }

    // Both the "canceled" and "cancelled" spellings map to CANCELED.
    private fun String.toPreviewStatus() = when (this) {
        "succeeded" -> PreviewStatus.SUCCEEDED
        "queued" -> PreviewStatus.QUEUED
        "running" -> PreviewStatus.RUNNING
        "failed" -> PreviewStatus.FAILED
        "canceled", "cancelled" -> PreviewStatus.CANCELED
        else -> PreviewStatus.UNKNOWN
    }

    // Unlike the preview status mapping, this one also recognises cancel_requested and
    // reconciling.
    private fun String.toJobStatus() = when (this) {
        "queued" -> CreationJobStatus.QUEUED
        "running" -> CreationJobStatus.RUNNING
        "succeeded" -> CreationJobStatus.SUCCEEDED
        "failed" -> CreationJobStatus.FAILED
        "canceled", "cancelled" -> CreationJobStatus.CANCELED
        "cancel_requested" -> CreationJobStatus.CANCEL_REQUESTED
        "reconciling" -> CreationJobStatus.RECONCILING
        else -> CreationJobStatus.UNKNOWN
    }

    // Throws when the key is absent or its value is not a JSON object, and parse turns that throw
    // into an Unknown failure.
    private fun JsonObject.requiredObject(name: String): JsonObject =
        this[name] as? JsonObject ?: throw IllegalArgumentException("Missing $name")

    private fun JsonObject.requiredArray(name: String) = this[name] as? JsonArray
        ?: throw IllegalArgumentException("Missing $name")

    private fun JsonObject.optionalArray(name: String) = this[name] as? JsonArray ?: JsonArray(emptyList())

    // Treats an absent key, a JSON null and an empty string all as missing.
    private fun JsonObject.requiredString(name: String): String {
        return nullableString(name)?.takeIf { it.isNotEmpty() } ?: throw IllegalArgumentException("Missing $name")
    }

    // Both an absent key and an explicit JSON null give null.
    private fun JsonObject.nullableString(name: String) = this[name].takeUnless { it is JsonNull }
        ?.jsonPrimitive
        ?.contentOrNull

    // Throws when the value is absent, null or not readable as a long.
    private fun JsonObject.requiredLong(name: String) = this[name]?.jsonPrimitive?.longOrNull
        ?: throw IllegalArgumentException("Missing $name")

    private fun JsonObject.nullableLong(name: String) = this[name].takeUnless { it is JsonNull }
        ?.jsonPrimitive
        ?.longOrNull

    // Throws when the value is absent or cannot be read as an Int.
    private fun JsonObject.requiredInt(name: String) = this[name]?.jsonPrimitive?.intOrNull
        ?: throw IllegalArgumentException("Missing $name")

    private fun JsonObject.requiredBoolean(name: String) = this[name]?.jsonPrimitive?.booleanOrNull
        ?: throw IllegalArgumentException("Missing $name")

    // JSON ignores unknown keys, so extra server fields do not fail decoding. SHA256 accepts
    // lowercase hex only, and MAX_ID_LENGTH bounds every id checked by validId.
    private companion object {
        val JSON = Json { ignoreUnknownKeys = true }
        val SHA256 = Regex("^[a-f0-9]{64}$")

        const val MAX_PREVIEW_ASSETS = 70
        const val MAX_ID_LENGTH = 128
        const val PREVIEW_PURPOSE = "preview_generation"
        const val PREVIEW_POLICY_VERSION = "2026-10"
    }
}
