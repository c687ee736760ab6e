/*
 * Reads, patches and tests model profiles over HTTP and turns each raw outcome into a
 * CreationResult. get and patch both pass through request, which runs one transport call, sends
 * any non-2xx status to failure, and parses a 2xx body into a ModelProfile; test parses its own
 * response shape in the same way. Writes go through the command transport with a fresh UUID, while
 * get uses the authenticated read transport. An IOException from a call becomes Offline, and a
 * malformed or unexpected body becomes Unknown carrying the outcome's request id.
 */
package me.quanebex.colorprism2.creation.core.repository

import java.io.IOException
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.double
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put
import me.quanebex.colorprism2.creation.api.CreationCommandId
import me.quanebex.colorprism2.creation.api.CreationFailure
import me.quanebex.colorprism2.creation.api.CreationResult
import me.quanebex.colorprism2.creation.api.ModelParameters
import me.quanebex.colorprism2.creation.api.ModelProfile
import me.quanebex.colorprism2.creation.api.ModelProfileField
import me.quanebex.colorprism2.creation.api.ModelProfilePatch
import me.quanebex.colorprism2.creation.api.ModelProfileRepository
import me.quanebex.colorprism2.creation.api.ModelProfileRole
import me.quanebex.colorprism2.creation.api.ModelProfileTestCheck
import me.quanebex.colorprism2.creation.api.ModelProfileTestResult
import me.quanebex.colorprism2.creation.api.ModelProfileTestStatus
import me.quanebex.colorprism2.creation.core.net.AuthenticatedReadTransport
import me.quanebex.colorprism2.creation.core.net.FrozenCommandTransport
import me.quanebex.colorprism2.creation.core.net.FrozenHttpCommand
import me.quanebex.colorprism2.creation.core.net.HttpOutcome

/**
 * Holds no state besides the two transports, so calls do not depend on each other or on call
 * order.
 */
class HttpModelProfileRepository(
    private val reads: AuthenticatedReadTransport,
    private val commands: FrozenCommandTransport,
) : ModelProfileRepository {

    /**
     * Sends a read for the role's wire value; request then rejects a body whose role field names a
     * different role.
     */
    override suspend fun get(role: ModelProfileRole): CreationResult<ModelProfile> =
        request(role) { reads.get("model-profiles/${role.wireValue}") }

    override suspend fun patch(
        role: ModelProfileRole,
        patch: ModelProfilePatch
    ): CreationResult<ModelProfile> {
        return request(role) {
            // A new key is made on every patch call, and the same string serves as both the
            // command id and the idempotency key.
            val key = UUID.randomUUID().toString()
            commands.execute(
                FrozenHttpCommand(
                    id = CreationCommandId(key),
                    method = "PATCH",
                    relativePath = "model-profiles/${role.wireValue}",
                    jsonBody = buildJsonObject {
                        // Only non-null patch fields are written, so a null field is left out of
                        // the body rather than sent as JSON null; resetting a field goes through
                        // reset_fields instead.
                        patch.baseUrl?.let { put("base_url", it) }
                        patch.model?.let { put("model", it) }
                        patch.apiKey?.let { put("api_key", it) }
                        // The nested object is written whenever patch.parameters is non-null, so a
                        // parameters value whose fields are all null still sends "parameters": {}.
                        patch.parameters?.let { parameters ->
                            put("parameters", buildJsonObject {
                                parameters.temperature?.let { put("temperature", it) }
                                parameters.maxTokens?.let { put("max_tokens", it) }
                                parameters.topP?.let { put("top_p", it) }
                                parameters.presencePenalty?.let { put("presence_penalty", it) }
                                parameters.frequencyPenalty?.let { put("frequency_penalty", it) }
                                parameters.seed?.let { put("seed", it) }
                                parameters.timeoutSeconds?.let { put("timeout_seconds", it) }
                            })
                        }
                        // The key is left out when the set is empty; otherwise each field goes out
                        // as a string array of wire values.
                        if (patch.resetFields.isNotEmpty()) put(
                            "reset_fields",
                            JsonArray(patch.resetFields.map { JsonPrimitive(it.wireValue) })
                        )
                    }.toString(),
                    idempotencyKey = key,
                )
            )
        }
    }

    override suspend fun test(role: ModelProfileRole): CreationResult<ModelProfileTestResult> =
        try {
            // The test call is a POST with an empty JSON object body, and it uses its own fresh
            // key as id and idempotency key, as patch does.
            val key = UUID.randomUUID().toString()
            val outcome = commands.execute(
                FrozenHttpCommand(
                    id = CreationCommandId(key),
                    method = "POST",
                    relativePath = "model-profiles/${role.wireValue}/test",
                    jsonBody = "{}",
                    idempotencyKey = key,
                )
            )
            // Any status from 200 to 299 counts as success; for example, 204 still goes on to body
            // parsing, and an empty body then fails there as Unknown.
            if (outcome.status !in 200..299) {
                CreationResult.Failure(failure(outcome))
            } else {
                try {
                    // status must be one of the three known strings and passed must be a JSON
                    // boolean, because booleanOrNull yields null for a string such as "yes" and
                    // that throws. error_code may be absent or JSON null, and both give null.
                    val json = Json.parseToJsonElement(outcome.body).jsonObject
                    CreationResult.Success(
                        ModelProfileTestResult(
                            when (json.getValue("status").jsonPrimitive.content) {
                                "configuration_valid" -> ModelProfileTestStatus.CONFIGURATION_VALID
                                "passed" -> ModelProfileTestStatus.PASSED
                                "failed" -> ModelProfileTestStatus.FAILED
                                else -> throw IllegalArgumentException("Unsupported test status")
                            },
                            json.getValue("message").jsonPrimitive.content,
                            json.getValue("checks").jsonArray.map { check ->
                                ModelProfileTestCheck(
                                    check.jsonObject.getValue("name").jsonPrimitive.content,
                                    check.jsonObject.getValue("passed").jsonPrimitive.booleanOrNull
                                        ?: throw IllegalArgumentException("Unsupported passed value"),
                                )
                            },
                            json["error_code"]?.jsonPrimitive?.contentOrNull,
                        )
                    )
                } catch (_: IllegalArgumentException) {
                    // Parse errors from kotlinx serialization extend IllegalArgumentException, so
                    // malformed JSON ends here as well as an unknown status or a body that is not
                    // an object.
                    CreationResult.Failure(CreationFailure.Unknown(outcome.requestId))
                } catch (_: NoSuchElementException) {
                    // getValue throws this when a required key such as message or checks is
                    // missing.
                    CreationResult.Failure(CreationFailure.Unknown(outcome.requestId))
                }
            }
        } catch (_: IOException) {
            // The inner catches handle parsing, so this only sees I/O failures from the transport
            // call.
            CreationResult.Failure(CreationFailure.Offline)
        }

    /**
     * Shared by get and patch: it runs the given call once and parses a profile for the expected
     * role.
     */
    private suspend fun request(
        role: ModelProfileRole,
        action: suspend () -> HttpOutcome,
    ): CreationResult<ModelProfile> =
        try {
            val outcome = action()
            if (outcome.status !in 200..299) {
                // This returns from request directly, so a non-2xx body is never parsed as a
                // profile.
                return CreationResult.Failure(failure(outcome))
            }
            try {
                val json = Json.parseToJsonElement(outcome.body).jsonObject
                // A mismatched role throws IllegalArgumentException and becomes Unknown, so a
                // profile is never stored under the wrong role.
                require(json.getValue("role").jsonPrimitive.content == role.wireValue)
                // A missing parameters object is treated as empty, so every parameter comes back
                // null.
                val parameters = json["parameters"]?.jsonObject ?: JsonObject(emptyMap())
                // A parameter holding a non-numeric string makes double or int throw
                // NumberFormatException, an IllegalArgumentException, so the whole response
                // becomes Unknown rather than a partly filled profile.
                CreationResult.Success(
                    ModelProfile(
                        profileId = json.getValue("profile_id").jsonPrimitive.content,
                        role = role,
                        revision = json.getValue("revision").jsonPrimitive.long,
                        baseUrl = json.getValue("base_url").jsonPrimitive.content,
                        model = json.getValue("model").jsonPrimitive.content,
                        parameters = ModelParameters(
                            temperature = parameters["temperature"]?.jsonPrimitive?.double,
                            maxTokens = parameters["max_tokens"]?.jsonPrimitive?.int,
                            topP = parameters["top_p"]?.jsonPrimitive?.double,
                            presencePenalty = parameters["presence_penalty"]?.jsonPrimitive?.double,
                            frequencyPenalty = parameters["frequency_penalty"]?.jsonPrimitive?.double,
                            seed = parameters["seed"]?.jsonPrimitive?.int,
                            timeoutSeconds = parameters["timeout_seconds"]?.jsonPrimitive?.double,
                        ),
                        apiKeyConfigured = json.getValue("api_key_configured").jsonPrimitive.booleanOrNull
                            ?: throw IllegalArgumentException("Unsupported api_key_configured value"),
                        overriddenFields = (json["overridden_fields"]?.jsonArray ?: emptyList())
                            .mapNotNull { element ->
                                val value = element.jsonPrimitive.content
                                // Unknown field names are dropped without error, and toSet merges
                                // duplicates.
                                ModelProfileField.entries.firstOrNull { it.wireValue == value }
                            }
                            .toSet(),
                    )
                )
            } catch (_: IllegalArgumentException) {
                CreationResult.Failure(CreationFailure.Unknown(outcome.requestId))
            } catch (_: NoSuchElementException) {
                CreationResult.Failure(CreationFailure.Unknown(outcome.requestId))
            }
        } catch (_: IOException) {
            CreationResult.Failure(CreationFailure.Offline)
        }

    /**
     * Maps a non-2xx outcome to a CreationFailure. It prefers values from the body's error object
     * and falls back to the status and the outcome's own request id.
     */
    private fun failure(outcome: HttpOutcome): CreationFailure {
        // The body may not be JSON or may lack an error object; runCatching turns either case into
        // null so the fallbacks apply.
        val error = runCatching {
            Json.parseToJsonElement(outcome.body).jsonObject["error"]?.jsonObject
        }.getOrNull()
        // For example, a 404 with a plain-text body gives the code "http_404".
        val code = error?.get("code")?.jsonPrimitive?.contentOrNull ?: "http_${outcome.status}"
        val requestId = error?.get("request_id")?.jsonPrimitive?.contentOrNull ?: outcome.requestId
        val nextAction = error?.get("user_action")?.jsonPrimitive?.contentOrNull
        // Order matters: the identity_revoked check must come before the plain 401 case. For
        // example, 503 or 429 give Offline, like an IOException, while 404 gives Rejected.
        return when {
            outcome.status == 401 && code == "identity_revoked" -> CreationFailure.IdentityRevoked
            outcome.status == 401 -> CreationFailure.AuthenticationRequired
            outcome.status == 409 -> CreationFailure.Conflict(code, requestId, nextAction)
            outcome.status == 408 || outcome.status == 429 || outcome.status >= 500 ->
                CreationFailure.Offline

            else -> CreationFailure.Rejected(code, requestId, nextAction)
        }
    }
}
