/*
 * Lists notifications and marks them read over HTTP, turning JSON bodies into CreationNotification
 * values wrapped in CreationResult. Both operations follow the same path: check the input locally,
 * send through a transport, map an IOException to Offline, pass non-2xx statuses to toFailure,
 * then parse the body. A missing or empty required field throws IllegalArgumentException, which
 * becomes Unknown with the outcome's request id. Malformed JSON is caught the same way, because
 * kotlinx's SerializationException is an IllegalArgumentException.
 */
package me.quanebex.colorprism2.creation.core.repository

import java.io.IOException
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import me.quanebex.colorprism2.creation.api.CreationCommandId
import me.quanebex.colorprism2.creation.api.CreationFailure
import me.quanebex.colorprism2.creation.api.CreationNotification
import me.quanebex.colorprism2.creation.api.CreationNotificationEventType
import me.quanebex.colorprism2.creation.api.CreationResult
import me.quanebex.colorprism2.creation.api.JobId
import me.quanebex.colorprism2.creation.api.NotificationEventId
import me.quanebex.colorprism2.creation.api.NotificationId
import me.quanebex.colorprism2.creation.api.NotificationPage
import me.quanebex.colorprism2.creation.api.NotificationRepository
import me.quanebex.colorprism2.creation.api.NotificationTarget
import me.quanebex.colorprism2.creation.api.ProjectId
import me.quanebex.colorprism2.creation.api.VersionId
import me.quanebex.colorprism2.creation.core.net.AuthenticatedReadTransport
import me.quanebex.colorprism2.creation.core.net.FrozenCommandTransport
import me.quanebex.colorprism2.creation.core.net.FrozenHttpCommand
import me.quanebex.colorprism2.creation.core.net.HttpOutcome
import okhttp3.HttpUrl

/**
 * Reads use transport and writes use commandTransport; when commandTransport is null, markRead
 * always returns Offline without sending anything. The key factory can be swapped to give fixed
 * idempotency keys.
 */
class HttpNotificationRepository(
    private val transport: AuthenticatedReadTransport,
    private val commandTransport: FrozenCommandTransport? = null,
    private val idempotencyKeyFactory: () -> String = { UUID.randomUUID().toString() }
) : NotificationRepository {
    override suspend fun list(cursor: String?, limit: Int): CreationResult<NotificationPage> {
        // Because && binds tighter than ||, a null cursor is accepted, but an empty cursor or one
        // longer than 512 characters is rejected. A limit outside 1..100 is also rejected, and no
        // request is sent in either case.
        if (limit !in 1..100 || cursor != null && (cursor.isEmpty() || cursor.length > MAX_CURSOR_LENGTH)) return invalidRequest("refresh")
        val outcome = try {
            transport.get(listPath(cursor, limit))
        } catch (_: IOException) {
            return CreationResult.Failure(CreationFailure.Offline)
        }
        if (outcome.status !in 200..299) return outcome.toFailure()
        return try {
            val payload = JSON.parseToJsonElement(outcome.body).jsonObject
            // A linked map keeps the position where each event id was first seen. If two items for
            // one event are both read or both unread, the earlier one stays. For example, unread
            // A(e1), then read B(e1), gives a single e1 entry holding B.
            val byEvent = linkedMapOf<NotificationEventId, CreationNotification>()
            payload.requiredArray("items").map { it.jsonObject.toNotification() }.forEach { notification ->
                // 按事件 id 去重，同一事件优先保留已读的那一条。
                val existing = byEvent[notification.eventId]
                if (existing == null || !existing.isRead && notification.isRead) byEvent[notification.eventId] = notification
            }
            // nextCursor is null both when the key is absent and when it is JSON null.
            CreationResult.Success(NotificationPage(items = byEvent.values.toList(), nextCursor = payload.nullableString("next_cursor")))
        } catch (_: IllegalArgumentException) {
            CreationResult.Failure(CreationFailure.Unknown(outcome.requestId))
        }
    }

    override suspend fun markRead(notificationId: NotificationId): CreationResult<CreationNotification> {
        // Ids must be 1 to 128 characters before any request is made.
        if (notificationId.value.isEmpty() || notificationId.value.length > MAX_ID_LENGTH) return invalidRequest("refresh")
        val transport = commandTransport ?: return CreationResult.Failure(CreationFailure.Offline)
        val outcome = try {
            // The command id and the idempotency key are both newly made for each markRead call.
            transport.execute(
                FrozenHttpCommand(
                    id = CreationCommandId("notification-read-${UUID.randomUUID()}"),
                    method = "POST",
                    relativePath = path("notifications", notificationId.value, "read"),
                    jsonBody = "{}",
                    idempotencyKey = idempotencyKeyFactory()
                )
            )
        } catch (_: IOException) {
            return CreationResult.Failure(CreationFailure.Offline)
        }
        if (outcome.status !in 200..299) return outcome.toFailure()
        return try {
            // The body must wrap the updated notification under a "notification" object.
            CreationResult.Success(JSON.parseToJsonElement(outcome.body).jsonObject.requiredObject("notification").toNotification())
        } catch (_: IllegalArgumentException) {
            CreationResult.Failure(CreationFailure.Unknown(outcome.requestId))
        }
    }

    // For cursor "a b" and limit 20, this returns "notifications?limit=20&cursor=a%20b". The
    // encoded query is never null because limit is always added.
    private fun listPath(cursor: String?, limit: Int): String {
        val url = HttpUrl.Builder()
            .scheme("https")
            .host("localhost")
            .addPathSegment("notifications")
            .addQueryParameter("limit", limit.toString())
            .apply { cursor?.let { addQueryParameter("cursor", it) } }
            .build()
        return "${url.encodedPath.removePrefix("/")}?${requireNotNull(url.encodedQuery)}"
    }

    // The placeholder host only lets HttpUrl percent-encode each segment. For example,
    // ("notifications", "x/y", "read") gives "notifications/x%2Fy/read".
    private fun path(vararg segments: String): String = HttpUrl.Builder()
        .scheme("https")
        .host("localhost")
        .apply { segments.forEach(::addPathSegment) }
        .build()
        .encodedPath
        .removePrefix("/")

    private fun JsonObject.toNotification(): CreationNotification {
        val type = requiredString("event_type")
        val target = NotificationTarget(
            projectId = ProjectId(requiredString("project_id")),
            versionId = nullableString("version_id")?.let(::VersionId),
            jobId = nullableString("job_id")?.let(::JobId)
        )
        // Types not listed map to UNKNOWN, and the raw string is kept in rawEventType.
        val eventType = when (type) {
            "job_succeeded" -> CreationNotificationEventType.JOB_SUCCEEDED
            "job_failed" -> CreationNotificationEventType.JOB_FAILED
            "job_canceled" -> CreationNotificationEventType.JOB_CANCELED
            else -> CreationNotificationEventType.UNKNOWN
        }
        return CreationNotification(
            id = NotificationId(requiredString("id")),
            eventId = NotificationEventId(requiredString("event_id")),
            target = target,
            eventType = eventType,
            rawEventType = type,
            readAt = nullableString("read_at"),
            createdAt = requiredString("created_at")
        )
    }

    private fun HttpOutcome.toFailure(): CreationResult.Failure {
        // A body that is not a JSON object, or that has no "error" object, gives null here, so the
        // fallbacks apply. For example, a 503 with an HTML body gives code http_503, and the
        // result is Offline.
        val error = runCatching { JSON.parseToJsonElement(body).jsonObject["error"]?.jsonObject }.getOrNull()
        val code = error?.nullableString("code") ?: "http_$status"
        val requestId = error?.nullableString("request_id") ?: requestId
        val userAction = error?.nullableString("user_action")
        val transientError = status == 408 || status == 425 || status == 429 || status >= 500
        return CreationResult.Failure(
            when {
                // The order of these checks matters: 401 and 409 are decided before the transient
                // check. For example, a 404 with no error body becomes Rejected("http_404",
                // outcome requestId, null).
                status == 401 && code == "identity_revoked" -> CreationFailure.IdentityRevoked
                status == 401 -> CreationFailure.AuthenticationRequired
                status == 409 -> CreationFailure.Conflict(code, requestId)
                transientError -> CreationFailure.Offline
                else -> CreationFailure.Rejected(code, requestId, userAction)
            }
        )
    }

    private fun invalidRequest(userAction: String): CreationResult.Failure =
        CreationResult.Failure(CreationFailure.Rejected(code = "invalid_request", requestId = null, userAction = userAction))

    // An empty string counts as missing.
    private fun JsonObject.requiredString(name: String): String =
        nullableString(name)?.takeIf { it.isNotEmpty() } ?: throw IllegalArgumentException("Missing $name")

    // Returns null for an absent key or JSON null. An object or array value makes jsonPrimitive
    // throw IllegalArgumentException, which the callers turn into Unknown. Numbers and booleans
    // come back as their text.
    private fun JsonObject.nullableString(name: String): String? =
        this[name]?.takeUnless { it is JsonNull }?.jsonPrimitive?.contentOrNull

    private fun JsonObject.requiredArray(name: String) = this[name] as? JsonArray ?: throw IllegalArgumentException("Missing $name")
    private fun JsonObject.requiredObject(name: String) = this[name] as? JsonObject ?: throw IllegalArgumentException("Missing $name")

    private companion object {
        const val MAX_CURSOR_LENGTH = 512
        const val MAX_ID_LENGTH = 128
        val JSON = Json { ignoreUnknownKeys = true }
    }
}
