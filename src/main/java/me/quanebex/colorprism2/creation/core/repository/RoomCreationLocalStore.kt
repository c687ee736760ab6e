package me.quanebex.colorprism2.creation.core.repository

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import me.quanebex.colorprism2.creation.api.ClientOperationId
import me.quanebex.colorprism2.creation.api.MessageId
import me.quanebex.colorprism2.creation.api.MessageReference
import me.quanebex.colorprism2.creation.api.PendingChatMessage
import me.quanebex.colorprism2.creation.api.ProjectAssetId
import me.quanebex.colorprism2.creation.api.ProjectId
import me.quanebex.colorprism2.creation.api.SceneId
import me.quanebex.colorprism2.creation.api.VersionId

/**
 * Decodes a pending message stored under "projects/<id>/messages". Any failure, such as a wrong
 * path, a missing key or a wrong type, returns null instead of throwing.
 */
internal fun decodePendingChatMessage(
    relativePath: String,
    jsonBody: String,
    clientOperationId: String?,
): PendingChatMessage? = runCatching {
    val segments = relativePath.split('/')
    require(segments.size == 3 && segments[0] == "projects" && segments[2] == "messages")
    val projectId = segments[1].ifBlank { error("Missing project ID") }
    val operationId = clientOperationId?.takeIf { it.isNotBlank() }
        ?: error("Missing client operation ID")
    val root = Json.parseToJsonElement(jsonBody).jsonObject
    // The body must name the same operation ID as the caller passed. A mismatch or a JSON null
    // fails here.
    require(root.getValue("client_operation_id").jsonPrimitive.contentOrNull == operationId)
    val content = root.getValue("content").jsonPrimitive.contentOrNull
        ?: error("Missing message content")
    // Only a positive whole number is accepted. Zero, negative values and non-numeric text are
    // rejected.
    val expectedRevision = root.getValue("expected_revision").jsonPrimitive.longOrNull
        ?.takeIf { it > 0L }
        ?: error("Invalid expected revision")
    val references = root.getValue("references").jsonArray.map { reference ->
        reference.jsonObject.toPendingMessageReference()
    }
    // Blank content is allowed only when the message carries at least one reference.
    require(content.isNotBlank() || references.isNotEmpty())
    PendingChatMessage(
        projectId = ProjectId(projectId),
        clientOperationId = ClientOperationId(operationId),
        content = content,
        references = references,
        expectedRevision = expectedRevision,
    )
}.getOrNull()

/**
 * An unknown or missing type throws, so the whole message decodes to null.
 */
private fun JsonObject.toPendingMessageReference(): MessageReference =
    when (val type = getValue("type").jsonPrimitive.contentOrNull) {
        "asset" -> MessageReference.Asset(
            assetId = ProjectAssetId(getValue("asset_id").jsonPrimitive.contentOrNull ?: error("Missing asset ID")),
        )

        "scene" -> MessageReference.Scene(
            sceneId = SceneId(getValue("scene_id").jsonPrimitive.contentOrNull ?: error("Missing scene ID")),
            revision = getValue("revision").jsonPrimitive.longOrNull?.takeIf { it > 0L }
                ?: error("Invalid scene revision"),
        )

        "version" -> MessageReference.Version(
            versionId = VersionId(getValue("version_id").jsonPrimitive.contentOrNull ?: error("Missing version ID")),
        )

        "message" -> MessageReference.Message(
            messageId = MessageId(getValue("message_id").jsonPrimitive.contentOrNull ?: error("Missing message ID")),
        )

        else -> error("Unsupported message reference: $type")
    }
