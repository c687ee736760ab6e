/*
 * Quotes, starts and reads critiques of one video version over an injected command transport, and
 * checks every response against the version id and SHA-256 hash the caller expects. requestQuote
 * posts to the version's critique-quotes path and parses the returned quote. confirmAndStart first
 * posts a consent grant and then posts a critique job that carries the grant id from the first
 * response, so those two calls must run in that order. getCritique reads the stored critique,
 * using an authenticated GET when the transport offers one and a GET command otherwise. Each
 * public method follows the same steps: local argument checks, IOException becomes Offline, a
 * non-2xx status goes through one shared failure mapper, and any IllegalArgumentException raised
 * while parsing becomes Unknown with the response's request id.
 */
package me.quanebex.colorprism2.creation.core.repository

import java.io.IOException
import java.security.MessageDigest
import java.time.OffsetDateTime
import java.time.format.DateTimeParseException
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import me.quanebex.colorprism2.creation.api.CreationCommandId
import me.quanebex.colorprism2.creation.api.CreationFailure
import me.quanebex.colorprism2.creation.api.CreationJob
import me.quanebex.colorprism2.creation.api.CreationJobAction
import me.quanebex.colorprism2.creation.api.CreationJobKind
import me.quanebex.colorprism2.creation.api.CreationJobStatus
import me.quanebex.colorprism2.creation.api.CreationResult
import me.quanebex.colorprism2.creation.api.JobId
import me.quanebex.colorprism2.creation.api.ProjectId
import me.quanebex.colorprism2.creation.api.VersionCritique
import me.quanebex.colorprism2.creation.api.VersionCritiqueEvidence
import me.quanebex.colorprism2.creation.api.VersionCritiqueEvidenceCategory
import me.quanebex.colorprism2.creation.api.VersionCritiquePurpose
import me.quanebex.colorprism2.creation.api.VersionCritiqueQuote
import me.quanebex.colorprism2.creation.api.VersionCritiqueQuoteReadiness
import me.quanebex.colorprism2.creation.api.VersionCritiqueRepository
import me.quanebex.colorprism2.creation.api.VersionCritiqueStartRequest
import me.quanebex.colorprism2.creation.api.VersionCritiqueStatus
import me.quanebex.colorprism2.creation.api.VersionCritiqueTimeRange
import me.quanebex.colorprism2.creation.api.VersionId
import me.quanebex.colorprism2.creation.core.net.AuthenticatedReadTransport
import me.quanebex.colorprism2.creation.core.net.FrozenCommandTransport
import me.quanebex.colorprism2.creation.core.net.FrozenHttpCommand
import me.quanebex.colorprism2.creation.core.net.HttpOutcome
import okhttp3.HttpUrl

/**
 * Both factories can be replaced, for example with fixed values in tests. By default, every quote
 * request and every fallback read gets a new random idempotency key. Every command id is the
 * suffix plus a random UUID, so two commands for the same operation still have different ids.
 */
class HttpVersionCritiqueRepository(
    private val transport: FrozenCommandTransport,
    private val idempotencyKeyFactory: () -> String = { UUID.randomUUID().toString() },
    private val commandIdFactory: (String) -> String = { suffix -> "version-critique-$suffix-${UUID.randomUUID()}" },
) : VersionCritiqueRepository {
    override suspend fun requestQuote(
        versionId: VersionId,
        expectedVersionSha256: String,
    ): CreationResult<VersionCritiqueQuote> {
        // Checks run before any network call. For example, a hash written in uppercase hex, or 63
        // characters long, fails the SHA256 pattern and returns invalid_request with the
        // check_version action.
        if (!versionId.value.validId() || !expectedVersionSha256.validSha()) return versionCritiqueRejected("check_version")
        // The idempotency key is new on each call, so asking for a quote twice creates two
        // separate server operations. The body is an empty JSON object.
        val command = FrozenHttpCommand(
            id = CreationCommandId(commandIdFactory("quote-${versionId.value}")),
            method = "POST",
            relativePath = critiquePath("versions", versionId.value, "critique-quotes"),
            jsonBody = "{}",
            idempotencyKey = idempotencyKeyFactory(),
        )
        // executeVersionCritiqueCommand returns null only when the transport threw IOException.
        val outcome = executeVersionCritiqueCommand(command) ?: return CreationResult.Failure(CreationFailure.Offline)
        if (outcome.status !in 200..299) return CreationResult.Failure(versionCritiqueFailureFromOutcome(outcome))
        return try {
            // Malformed JSON throws SerializationException, which is a subclass of
            // IllegalArgumentException. A top-level value that is not an object makes jsonObject
            // throw IllegalArgumentException. Both are caught below and become Unknown.
            val quote = requiredJsonObject(
                JSON.parseToJsonElement(outcome.body).jsonObject,
                "quote",
            )
            val target = requiredJsonObject(quote, "target")
            val targetVersionId = target.requiredString("version_id")
            val targetSha256 = target.requiredString("version_sha256")
            // A target kind other than "version" is treated as a malformed response (Unknown), not
            // as an identity conflict.
            require(target.requiredString("kind") == "version")
            // A quote issued for another version, or for other content of the same version,
            // returns the version_media_mismatch conflict, which asks the user to refresh the
            // version.
            if (targetVersionId != versionId.value || targetSha256 != expectedVersionSha256) {
                versionCritiqueIdentityMismatch(outcome.requestId)
            } else {
                require(targetSha256.validSha())
                val purpose = quote.requiredString("purpose")
                val readiness = quote.requiredString("readiness")
                val uploadScope = requiredJsonObject(quote, "upload_scope")
                // Duplicate purposes in the upload scope collapse into one entry through toSet.
                val uploadPurposes = uploadScope.requiredStringArray("purposes").toSet()
                val quoteId = quote.requiredString("id")
                // Purpose and readiness values the code does not recognize become UNKNOWN, and the
                // raw strings are kept. New server values therefore do not fail parsing.
                CreationResult.Success(
                    VersionCritiqueQuote(
                        id = quoteId,
                        versionId = versionId,
                        versionSha256 = targetSha256,
                        purpose = when (purpose) {
                            "critique" -> VersionCritiquePurpose.CRITIQUE
                            else -> VersionCritiquePurpose.UNKNOWN
                        },
                        rawPurpose = purpose,
                        readiness = when (readiness) {
                            "ready" -> VersionCritiqueQuoteReadiness.READY
                            "blocked" -> VersionCritiqueQuoteReadiness.BLOCKED
                            else -> VersionCritiqueQuoteReadiness.UNKNOWN
                        },
                        rawReadiness = readiness,
                        externalProcessingPurposes = uploadPurposes,
                        sendsMediaToExternalProvider = uploadScope.requiredBoolean("sends_media_to_external_provider"),
                        expiresAt = quote.requiredString("expires_at").also { value -> requireDateTime(value) },
                    ),
                )
            }
        } catch (_: IllegalArgumentException) {
            // A missing field, a wrong type, a malformed expires_at or the kind check above all
            // end here.
            CreationResult.Failure(CreationFailure.Unknown(outcome.requestId))
        }
    }

    override suspend fun confirmAndStart(
        request: VersionCritiqueStartRequest,
    ): CreationResult<CreationJob> {
        // Each id must be non-blank and at most 128 characters. For example, a 129-character
        // policy version is rejected locally with the request_new_quote action.
        if (!request.versionId.value.validId() ||
            !request.expectedVersionSha256.validSha() ||
            !request.quote.id.validId() ||
            !request.policyVersion.validId() ||
            !request.clientOperationId.value.validId()
        ) {
            return versionCritiqueRejected("request_new_quote")
        }
        // The quote must belong to the same version and hash as the request. This conflict is
        // detected before any network call, so it has no request id.
        if (request.quote.versionId != request.versionId ||
            request.quote.versionSha256 != request.expectedVersionSha256
        ) {
            return versionCritiqueIdentityMismatch()
        }
        // A quote that cannot be confirmed stops here, before consent is granted.
        if (!request.quote.canConfirm) {
            return CreationResult.Failure(
                CreationFailure.Rejected(
                    code = "critique_not_ready",
                    requestId = null,
                    userAction = "request_new_quote",
                ),
            )
        }
        // The consent idempotency key is derived from the client operation id, so a retry with the
        // same operation id sends the same key. The command id is still new each time.
        val consentCommand = FrozenHttpCommand(
            id = CreationCommandId(commandIdFactory("consent-${request.clientOperationId.value}")),
            method = "POST",
            relativePath = critiquePath("consent-grants"),
            jsonBody = JsonObject(
                buildMap<String, JsonElement> {
                    put("scope_type", JsonPrimitive("version"))
                    put("scope_id", JsonPrimitive(request.versionId.value))
                    put("purposes", JsonArray(listOf(JsonPrimitive(VERSION_CRITIQUE_PURPOSE))))
                    put("policy_version", JsonPrimitive(request.policyVersion))
                    // The request asks for no client assets, and grantId rejects any grant that
                    // lists assets. The request and the check must change together.
                    put("client_asset_ids", JsonArray(emptyList()))
                },
            ).toString(),
            idempotencyKey = stableOperationKey("version-critique-consent", request.clientOperationId.value),
            clientOperationId = request.clientOperationId.value,
        )
        val consentOutcome = executeVersionCritiqueCommand(consentCommand)
            ?: return CreationResult.Failure(CreationFailure.Offline)
        if (consentOutcome.status !in 200..299) {
            return CreationResult.Failure(versionCritiqueFailureFromOutcome(consentOutcome))
        }
        // ConsentIdentityMismatch extends IllegalArgumentException, so it must be caught first. If
        // the order were reversed, a grant for the wrong scope would be reported as Unknown
        // instead of consent_scope_mismatch.
        val grantId = try {
            consentOutcome.grantId(request)
        } catch (_: ConsentIdentityMismatch) {
            return CreationResult.Failure(
                CreationFailure.Conflict(
                    code = "consent_scope_mismatch",
                    requestId = consentOutcome.requestId,
                    userAction = "review_consent",
                ),
            )
        } catch (_: IllegalArgumentException) {
            return CreationResult.Failure(CreationFailure.Unknown(consentOutcome.requestId))
        }

        // The job body needs the grant id parsed from the consent response, so this command cannot
        // be sent before the consent command succeeds. Its key is stable per operation, like the
        // consent key, but under its own scope.
        val jobCommand = FrozenHttpCommand(
            id = CreationCommandId(commandIdFactory("job-${request.clientOperationId.value}")),
            method = "POST",
            relativePath = critiquePath("versions", request.versionId.value, "critique-jobs"),
            jsonBody = JsonObject(
                mapOf(
                    "quote_id" to JsonPrimitive(request.quote.id),
                    "consent_grant_id" to JsonPrimitive(grantId),
                    "client_operation_id" to JsonPrimitive(request.clientOperationId.value),
                ),
            ).toString(),
            idempotencyKey = stableOperationKey("version-critique-job", request.clientOperationId.value),
            clientOperationId = request.clientOperationId.value,
        )
        val outcome = executeVersionCritiqueCommand(jobCommand)
            ?: return CreationResult.Failure(CreationFailure.Offline)
        if (outcome.status !in 200..299) return CreationResult.Failure(versionCritiqueFailureFromOutcome(outcome))
        return try {
            val job = requiredJsonObject(
                JSON.parseToJsonElement(outcome.body).jsonObject,
                "job",
            )
            val context = requiredJsonObject(job, "context")
            // The job kind, the context kind and the context version must all match. A well-formed
            // job for another version returns critique_job_mismatch and is not returned as a
            // success.
            if (job.requiredString("kind") == "critique" &&
                context.requiredString("kind") == "critique" &&
                context.requiredString("version_id") == request.versionId.value
            ) {
                CreationResult.Success(job.toJob())
            } else {
                CreationResult.Failure(
                    CreationFailure.Conflict(
                        code = "critique_job_mismatch",
                        requestId = outcome.requestId,
                        userAction = "request_new_quote",
                    ),
                )
            }
        } catch (_: IllegalArgumentException) {
            CreationResult.Failure(CreationFailure.Unknown(outcome.requestId))
        }
    }

    override suspend fun getCritique(
        versionId: VersionId,
        expectedVersionSha256: String,
    ): CreationResult<VersionCritique> {
        if (!versionId.value.validId() || !expectedVersionSha256.validSha()) return versionCritiqueRejected("check_version")
        val path = critiquePath("versions", versionId.value, "critique")
        val outcome = try {
            // IOException is caught around both branches here because this read does not go
            // through executeVersionCritiqueCommand. The fallback sends a GET command with a "{}"
            // body and a random key.
            val authenticatedTransport = transport as? AuthenticatedReadTransport
            if (authenticatedTransport != null) {
                authenticatedTransport.get(path)
            } else {
                transport.execute(
                    FrozenHttpCommand(
                        id = CreationCommandId(commandIdFactory("read-${versionId.value}")),
                        method = "GET",
                        relativePath = path,
                        jsonBody = "{}",
                        idempotencyKey = idempotencyKeyFactory(),
                    ),
                )
            }
        } catch (_: IOException) {
            return CreationResult.Failure(CreationFailure.Offline)
        }
        if (outcome.status !in 200..299) return CreationResult.Failure(versionCritiqueFailureFromOutcome(outcome))
        return try {
            val critiqueObject = requiredJsonObject(
                JSON.parseToJsonElement(outcome.body).jsonObject,
                "critique",
            )
            val critique = critiqueObject.toCritique()
            // The critique's own version id and hash must equal the requested ones. A critique for
            // older content of the same version returns version_media_mismatch.
            if (critique.versionId != versionId || critique.versionSha256 != expectedVersionSha256) {
                versionCritiqueIdentityMismatch(outcome.requestId)
            } else {
                CreationResult.Success(critique)
            }
        } catch (_: IllegalArgumentException) {
            CreationResult.Failure(CreationFailure.Unknown(outcome.requestId))
        }
    }

    // Only IOException is turned into null, and callers read null as Offline. Every other
    // exception reaches the caller.
    private suspend fun executeVersionCritiqueCommand(
        command: FrozenHttpCommand,
    ): HttpOutcome? = try {
        transport.execute(command)
    } catch (_: IOException) {
        null
    }

    // Thrown when a consent grant is well-formed but does not match the requested scope.
    private class ConsentIdentityMismatch : IllegalArgumentException()

    // Parses the grant and returns its id. Structural problems, such as a missing array or a
    // non-object body, throw plain IllegalArgumentException. A well-formed grant that differs from
    // the request throws ConsentIdentityMismatch. For example, purposes ["version_critique", "x"]
    // differ from the expected single-element list and count as a mismatch. A non-null revoked_at
    // also counts as a mismatch.
    private fun HttpOutcome.grantId(
        request: VersionCritiqueStartRequest,
    ): String {
        val grant = requiredJsonObject(JSON.parseToJsonElement(body).jsonObject, "grant")
        val purposes = grant.requiredStringArray("purposes")
        val clientAssetIds = grant.requiredStringArray("client_asset_ids")
        val assetIds = grant.requiredStringArray("asset_ids")
        val revokedAt = grant.optionalString("revoked_at")
        if (grant.requiredString("scope_type") != "version" ||
            grant.requiredString("scope_id") != request.versionId.value ||
            purposes != listOf(VERSION_CRITIQUE_PURPOSE) ||
            grant.requiredString("policy_version") != request.policyVersion ||
            clientAssetIds.isNotEmpty() ||
            assetIds.isNotEmpty() ||
            revokedAt != null
        ) {
            throw ConsentIdentityMismatch()
        }
        /**
         * granted_at is checked only after the scope matches, so a grant for the wrong scope with
         * a bad timestamp still reports a mismatch.
         */
        requireDateTime(grant.requiredString("granted_at"))
        return grant.requiredString("id")
    }

    // Maps a job object into CreationJob. Unrecognized kinds, statuses and actions become UNKNOWN,
    // and the raw kind and status are kept. failureCode is read only when "error" is an object. If
    // allowed_actions is absent, the action set is empty. A JSON null action maps to UNKNOWN, and
    // a nested object action throws, which makes the response malformed. Duplicate actions
    // collapse.
    private fun JsonObject.toJob(): CreationJob {
        val rawKind = requiredString("kind")
        val rawStatus = requiredString("status")
        return CreationJob(
            id = JobId(requiredString("id")),
            projectId = optionalString("project_id")?.let(::ProjectId),
            kind = when (rawKind) {
                "critique" -> CreationJobKind.CRITIQUE
                else -> CreationJobKind.UNKNOWN
            },
            rawKind = rawKind,
            status = when (rawStatus) {
                "queued" -> CreationJobStatus.QUEUED
                "running" -> CreationJobStatus.RUNNING
                "cancel_requested" -> CreationJobStatus.CANCEL_REQUESTED
                "reconciling" -> CreationJobStatus.RECONCILING
                "succeeded" -> CreationJobStatus.SUCCEEDED
                "failed" -> CreationJobStatus.FAILED
                "canceled" -> CreationJobStatus.CANCELED
                else -> CreationJobStatus.UNKNOWN
            },
            rawStatus = rawStatus,
            stage = optionalString("stage"),
            failureCode = (this["error"] as? JsonObject)?.optionalString("code"),
            allowedActions = optionalArray("allowed_actions").map { action ->
                when (action.jsonPrimitive.contentOrNull) {
                    "cancel" -> CreationJobAction.CANCEL
                    "retry" -> CreationJobAction.RETRY
                    "resume" -> CreationJobAction.RESUME
                    "recovery_quote" -> CreationJobAction.RECOVERY_QUOTE
                    "view_result" -> CreationJobAction.VIEW_RESULT
                    else -> CreationJobAction.UNKNOWN
                }
            }.toSet(),
        )
    }

    // Feedback may be null, but when present it may be at most 4000 characters. Both evidence
    // arrays must be present, though they may be empty. The job_id key must exist; its value may
    // be null, and a non-null value must pass validId. Timestamps must parse with an offset, and
    // provider fields must fit their length limits.
    private fun JsonObject.toCritique(): VersionCritique {
        val rawStatus = requiredString("status")
        return VersionCritique(
            versionId = VersionId(requiredString("version_id")),
            versionSha256 = requiredString("version_sha256").also { value -> require(value.validSha()) },
            status = when (rawStatus) {
                "pending" -> VersionCritiqueStatus.PENDING
                "running" -> VersionCritiqueStatus.RUNNING
                "succeeded" -> VersionCritiqueStatus.SUCCEEDED
                "failed" -> VersionCritiqueStatus.FAILED
                else -> VersionCritiqueStatus.UNKNOWN
            },
            rawStatus = rawStatus,
            feedback = optionalNullableString("feedback")?.also { value -> require(value.length <= 4000) },
            evidenceTimeRanges = requiredArray(this, "evidence_time_ranges").map { element ->
                element.jsonObject.run {
                    // Each range must be non-empty and start at zero or later. For example, in
                    // 1500 and out 1500 is rejected, while in 0 and out 1 is accepted.
                    val inMs = requiredLong("in_ms")
                    val outMs = requiredLong("out_ms")
                    require(inMs >= 0L && outMs > inMs)
                    VersionCritiqueTimeRange(inMs, outMs)
                }
            },
            evidence = requiredArray(this, "evidence").map { element ->
                element.jsonObject.toCritiqueEvidence()
            },
            errorCode = optionalNullableString("error_code"),
            providerVersion = optionalNullableString("provider_version")?.also { value ->
                require(value.length <= MAX_PROVIDER_FIELD_LENGTH)
            },
            providerReceipt = optionalNullableString("provider_receipt")?.also { value ->
                require(value.length <= MAX_RECEIPT_LENGTH)
            },
            analyzerVersion = optionalNullableString("analyzer_version")?.also { value ->
                require(value.length <= MAX_PROVIDER_FIELD_LENGTH)
            },
            analyzedAt = optionalNullableString("analyzed_at")?.also { value -> requireDateTime(value) },
            jobId = requiredNullableString("job_id")?.let { value ->
                require(value.validId())
                JobId(value)
            },
        )
    }

    // Each evidence item must satisfy 0 ≤ in < out. An optional frame must lie in [in, out). For
    // example, with in 1000 and out 2000, a frame of 2000 is rejected and 1999 is accepted. The
    // summary may be at most 500 characters, and confidence must be finite and within 0.0 to 1.0.
    private fun JsonObject.toCritiqueEvidence(): VersionCritiqueEvidence {
        val rawCategory = requiredString("category")
        val inMs = requiredLong("in_ms")
        val outMs = requiredLong("out_ms")
        val frameMs = optionalLong("frame_ms")
        val evidenceSummary = requiredString("summary")
        val confidence = requiredDouble("confidence")
        require(inMs >= 0L && outMs > inMs && (frameMs == null || inMs <= frameMs && frameMs < outMs))
        require(evidenceSummary.length <= MAX_EVIDENCE_SUMMARY_LENGTH)
        require(confidence.isFinite() && confidence in 0.0..1.0)
        return VersionCritiqueEvidence(
            category = when (rawCategory) {
                "visual_frame" -> VersionCritiqueEvidenceCategory.VISUAL_FRAME
                "audio" -> VersionCritiqueEvidenceCategory.AUDIO
                "temporal" -> VersionCritiqueEvidenceCategory.TEMPORAL
                "technical" -> VersionCritiqueEvidenceCategory.TECHNICAL
                else -> VersionCritiqueEvidenceCategory.UNKNOWN
            },
            rawCategory = rawCategory,
            inMillis = inMs,
            outMillis = outMs,
            frameMillis = frameMs,
            summary = evidenceSummary,
            confidence = confidence,
        )
    }

    // Derives a deterministic idempotency key so retries of the same operation reuse it.
    private fun stableOperationKey(scope: String, operationId: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest("$scope|$operationId".toByteArray(Charsets.UTF_8))
            .joinToString("") { byte -> "%02x".format(byte) }

    // Reads error fields only when the body is a JSON object with an "error" object. Otherwise
    // runCatching yields null, and the code falls back to "http_<status>" and the transport
    // request id. For example, a 404 with a plain-text body becomes Rejected with code http_404. A
    // 503 becomes Offline whatever its body. A 401 becomes IdentityRevoked only when its code is
    // identity_revoked.
    private fun versionCritiqueFailureFromOutcome(outcome: HttpOutcome): CreationFailure {
        val error = runCatching { (JSON.parseToJsonElement(outcome.body).jsonObject["error"] as? JsonObject) }.getOrNull()
        val code = error?.optionalString("code") ?: "http_${outcome.status}"
        val requestId = error?.optionalString("request_id") ?: outcome.requestId
        val userAction = error?.optionalString("user_action")
        return when {
            outcome.status == 401 && code == "identity_revoked" -> CreationFailure.IdentityRevoked
            outcome.status == 401 -> CreationFailure.AuthenticationRequired
            // Timeouts, too-early, rate limiting and server errors are all reported as Offline.
            outcome.status == 408 || outcome.status == 425 || outcome.status == 429 || outcome.status >= 500 -> CreationFailure.Offline
            outcome.status == 409 || outcome.status == 410 -> CreationFailure.Conflict(code, requestId, userAction)
            else -> CreationFailure.Rejected(code, requestId, userAction)
        }
    }

    // The request id is null when the mismatch is found before any response.
    private fun versionCritiqueIdentityMismatch(
        requestId: String? = null,
    ): CreationResult.Failure = CreationResult.Failure(
        CreationFailure.Conflict(
            code = "version_media_mismatch",
            requestId = requestId,
            userAction = "refresh_version",
        ),
    )

    // This failure is built locally, before any call, so it never carries a request id.
    private fun <T> versionCritiqueRejected(userAction: String): CreationResult<T> = CreationResult.Failure(
        CreationFailure.Rejected(
            code = "invalid_request",
            requestId = null,
            userAction = userAction,
        ),
    )

    // Only emptiness and length are checked. Any characters are allowed, because critiquePath
    // percent-encodes each segment.
    private fun String.validId(): Boolean = isNotBlank() && length <= 128

    // The hash must be exactly 64 lowercase hex characters.
    private fun String.validSha(): Boolean = SHA256.matches(this)

    // The parse error is wrapped as IllegalArgumentException so the callers' single catch turns it
    // into Unknown. A timestamp without an offset fails OffsetDateTime.parse.
    private fun requireDateTime(value: String) {
        try {
            OffsetDateTime.parse(value)
        } catch (error: DateTimeParseException) {
            throw IllegalArgumentException("Invalid date-time", error)
        }
    }

    // The throwaway scheme and host exist only so HttpUrl can percent-encode each segment. The
    // leading slash is removed to leave a relative path. For example, ("versions", "a b/c",
    // "critique") becomes "versions/a%20b%2Fc/critique", so an id cannot add extra path levels.
    private fun critiquePath(
        vararg segments: String,
    ): String {
        val builder = HttpUrl.Builder().scheme("https").host("localhost")
        segments.forEach(builder::addPathSegment)
        return builder.build().encodedPath.removePrefix("/")
    }

    // A missing key and a value that is not an object both throw.
    private fun requiredJsonObject(
        source: JsonObject,
        key: String,
    ): JsonObject = source[key] as? JsonObject ?: throw IllegalArgumentException("Missing $key")

    private fun requiredArray(
        source: JsonObject,
        key: String,
    ): JsonArray = source[key] as? JsonArray ?: throw IllegalArgumentException("Missing $key")

    // Every element must be a primitive with non-empty content. A JSON null element is rejected,
    // and a nested array or object throws from jsonPrimitive.
    private fun JsonObject.requiredStringArray(
        key: String,
    ): List<String> = requiredArray(this, key).map { element ->
        requireNotNull(element.jsonPrimitive.contentOrNull?.takeIf(String::isNotEmpty)) { "Invalid $key" }
    }

    // An empty string counts as missing. JSON null and an absent key also count as missing.
    private fun JsonObject.requiredString(
        key: String,
    ): String = requireNotNull(optionalNullableString(key)?.takeIf(String::isNotEmpty)) { "Missing $key" }

    // An absent key and JSON null both give null. An object or array value throws from
    // jsonPrimitive.
    private fun JsonObject.optionalNullableString(
        key: String,
    ): String? = when (val element = this[key]) {
        null, JsonNull -> null
        else -> element.jsonPrimitive.contentOrNull
    }

    // Tells a present null apart from an absent key: only the absent key throws.
    private fun JsonObject.requiredNullableString(
        key: String,
    ): String? {
        require(containsKey(key)) { "Missing $key" }
        return optionalNullableString(key)
    }

    // A fractional value such as 1.5 gives no long and is reported as missing. JSON null is
    // reported the same way.
    private fun JsonObject.requiredLong(
        key: String,
    ): Long = requireNotNull(get(key)?.jsonPrimitive?.longOrNull) { "Missing $key" }

    // Absent and null give null. A present value that is not an integer also gives null instead of
    // throwing.
    private fun JsonObject.optionalLong(
        key: String,
    ): Long? = when (val element = this[key]) {
        null, JsonNull -> null
        else -> element.jsonPrimitive.longOrNull
    }

    // Whether the number is finite is checked by the caller.
    private fun JsonObject.requiredDouble(
        key: String,
    ): Double = requireNotNull(get(key)?.jsonPrimitive?.doubleOrNull) { "Missing $key" }

    private fun JsonObject.requiredBoolean(
        key: String,
    ): Boolean = requireNotNull(get(key)?.jsonPrimitive?.booleanOrNull) { "Missing $key" }

    private fun JsonObject.optionalString(key: String): String? = optionalNullableString(key)

    // An absent value, or a value that is not an array, is treated as an empty array.
    private fun JsonObject.optionalArray(key: String): JsonArray = this[key] as? JsonArray ?: JsonArray(emptyList())

    private companion object {
        val JSON = Json { ignoreUnknownKeys = true }
        // Anchored at both ends, so a hash with extra characters before or after does not match.
        val SHA256 = Regex("^[a-f0-9]{64}$")
        // Sent as the only consent purpose, and required in grantId as exactly that single-element
        // list.
        const val VERSION_CRITIQUE_PURPOSE: String = "version_critique"
        // Length limit for the provider and analyzer version strings in a critique.
        const val MAX_PROVIDER_FIELD_LENGTH: Int = 128
        const val MAX_RECEIPT_LENGTH: Int = 512
        const val MAX_EVIDENCE_SUMMARY_LENGTH: Int = 500
        const val MAX_FEEDBACK_LENGTH: Int = 4_000
        const val MAX_ID_LENGTH: Int = 128
    }
}
