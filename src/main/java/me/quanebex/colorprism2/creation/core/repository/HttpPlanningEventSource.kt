/*
 * Turns a server-sent planning event stream for one project and client operation into a cold Flow
 * of PlanningEvent values. observe asks the transport for frames after the last seen sequence,
 * decodes each JSON payload with decode, drops stale or foreign events, and reconnects with the
 * advanced sequence after an IOException. eventPath builds the relative request path and query for
 * each connection attempt. The JsonObject helpers and the two String mappers turn raw fields into
 * typed values, and the raw strings are kept next to the mapped enums.
 */
package me.quanebex.colorprism2.creation.core.repository

import java.io.IOException

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

import me.quanebex.colorprism2.creation.api.ClientOperationId
import me.quanebex.colorprism2.creation.api.MessageId
import me.quanebex.colorprism2.creation.api.PlanningEvent
import me.quanebex.colorprism2.creation.api.PlanningEventKind
import me.quanebex.colorprism2.creation.api.PlanningPhase
import me.quanebex.colorprism2.creation.api.ProjectId
import me.quanebex.colorprism2.creation.core.net.AuthenticatedEventStreamTransport
import me.quanebex.colorprism2.creation.core.net.EventStreamHttpException

import okhttp3.HttpUrl

/**
 * Holds no state between collections; the resume point lives inside each collected flow, so every
 * collector starts from its own afterSequence.
 */
class HttpPlanningEventSource(
    private val transport: AuthenticatedEventStreamTransport,
    private val reconnectDelayMillis: Long = DEFAULT_RECONNECT_DELAY_MILLIS,
) : PlanningEventSource {
    init {
        // A negative delay is rejected here, so the reconnect step below only has to tell zero
        // from positive.
        require(reconnectDelayMillis >= 0)
    }
    /**
     * Checks its arguments when the flow is collected, not when observe is called, because they
     * run inside the flow builder.
     */
    override fun observe(projectId: ProjectId, clientOperationId: ClientOperationId, afterSequence: Long): Flow<PlanningEvent> = flow {
        require(projectId.value.isNotBlank())
        require(clientOperationId.value.isNotBlank())
        require(afterSequence >= 0)
        // Updated after every decoded frame, so a reconnect resumes after the newest sequence
        // seen, including frames that were decoded but not emitted.
        var lastSequence = afterSequence
        while (true) {
            try {
                // Each new connection uses the current lastSequence in both the path and the
                // string second argument, so the server can skip what was already delivered.
                transport.stream(eventPath(projectId, clientOperationId, lastSequence), lastSequence.toString()).collect { frame ->
                    val decoded = decode(projectId, frame.event, frame.id, frame.data)
                    // Drops repeats after a reconnect. For example, with lastSequence 7, a frame
                    // with sequence 7 is ignored and one with 9 moves it to 9.
                    if (decoded.sequence <= lastSequence) return@collect
                    lastSequence = decoded.sequence
                    // A frame without a client operation id still moves lastSequence forward but
                    // emits nothing.
                    val event = decoded.event ?: return@collect
                    if (event.clientOperationId != clientOperationId) return@collect
                    emit(event)
                    // Stops the stream once a terminal event has been delivered.
                    if (event.isTerminal) throw TerminalPlanningEvent
                }
            } catch (_: TerminalPlanningEventException) { return@flow }
            catch (error: EventStreamHttpException) { throw error }
            catch (_: IOException) { Unit }
            // With a delay of zero, the loop reconnects at once after a dropped connection.
            if (reconnectDelayMillis > 0) delay(reconnectDelayMillis)
        }
    }
    private fun eventPath(projectId: ProjectId, clientOperationId: ClientOperationId, afterSequence: Long): String {
        // The scheme and host are only used to get encoded output; the caller receives only the
        // path and query.
        val url = HttpUrl.Builder().scheme("https").host("localhost")
            .addPathSegment("projects").addPathSegment(projectId.value).addPathSegment("planning-events")
            .addQueryParameter("client_operation_id", clientOperationId.value)
            .addQueryParameter("after_sequence", afterSequence.toString()).build()
        // For project "abc", operation "op1" and sequence 5, the result is
        // "projects/abc/planning-events?client_operation_id=op1&after_sequence=5".
        return "${url.encodedPath.removePrefix("/")}?${requireNotNull(url.encodedQuery)}"
    }
    private fun decode(
        projectId: ProjectId,
        eventName: String?,
        eventId: String?,
        data: String,
    ): DecodedPlanningEvent {
        val sse = JSON.parseToJsonElement(data).jsonObject
        // The JSON "type" field wins, then a non-blank SSE event name, and "unknown" otherwise,
        // which maps to PlanningEventKind.UNKNOWN.
        val type = sse.string("type") ?: eventName?.takeIf(String::isNotBlank) ?: "unknown"
        val phase = sse.string("phase")
        // The JSON "sequence" wins over the SSE id. If neither gives a number, the exception is
        // not an IOException, so it ends the flow instead of causing a reconnect.
        val sequence = sse.long("sequence") ?: eventId?.toLongOrNull()
            ?: throw IllegalArgumentException("Planning event requires a sequence")
        require(sequence >= 1) { "Planning event sequence must be positive" }
        val operationId = sse.string("client_operation_id") ?: return DecodedPlanningEvent(sequence, null)
        val event = PlanningEvent(
            sequence = sequence,
            projectId = projectId,
            clientOperationId = ClientOperationId(operationId),
            kind = type.toEventKind(),
            rawKind = type,
            eventId = sse.string("event_id"),
            schemaVersion = sse.long("schema_version")?.toInt(),
            phase = phase?.toPlanningPhase(), rawPhase = phase,
            delta = sse.string("delta"), content = sse.string("content"),
            messageId = sse.string("message_id")?.let { MessageId(it) },
            workspaceRevision = sse.long("workspace_revision"),
            errorCode = sse.string("error_code"), diagnosticId = sse.string("diagnostic_id"),
            failureStage = sse.string("failure_stage"), violationCode = sse.string("violation_code"),
            fieldPath = sse.string("field_path"), repairAttempted = sse.boolean("repair_attempted"),
            repairSucceeded = sse.boolean("repair_succeeded"),
            activityId = sse.string("activity_id"), activityCode = sse.string("activity_code"),
            activityStatus = sse.string("activity_status"),
            createdAt = sse.string("created_at"),
        )
        return DecodedPlanningEvent(sequence, event)
    }
    /**
     * jsonPrimitive throws if the field holds an object or array, and a JSON null gives null here.
     */
    private fun JsonObject.string(name: String): String? = this[name]?.jsonPrimitive?.contentOrNull
    /**
     * Gives null for a missing field or a value that does not parse as a long.
     */
    private fun JsonObject.long(name: String): Long? = this[name]?.jsonPrimitive?.longOrNull
    private fun JsonObject.boolean(name: String): Boolean? = this[name]?.jsonPrimitive?.booleanOrNull
    /**
     * Several server type names share one kind. rawKind keeps the raw name.
     */
    private fun String.toEventKind(): PlanningEventKind = when (this) {
        "phase", "operation_resumed", "retry_scheduled", "retry_started" -> PlanningEventKind.PHASE
        "assistant_delta" -> PlanningEventKind.ASSISTANT_DELTA
        "assistant_completed" -> PlanningEventKind.ASSISTANT_COMPLETED
        "tool_call_recorded", "tool_started" -> PlanningEventKind.TOOL_STARTED
        "tool_result_recorded", "tool_completed" -> PlanningEventKind.TOOL_COMPLETED
        "proposal_created", "commit_started", "draft_committed", "workspace_committed" -> PlanningEventKind.WORKSPACE_COMMITTED
        "failed" -> PlanningEventKind.FAILED
        "canceled" -> PlanningEventKind.CANCELED
        "completed" -> PlanningEventKind.COMPLETED
        else -> PlanningEventKind.UNKNOWN
    }
    /**
     * An unknown phase name maps to UNKNOWN, while rawPhase keeps the server's text.
     */
    private fun String.toPlanningPhase(): PlanningPhase = when (this) {
        "received" -> PlanningPhase.RECEIVED
        "understanding" -> PlanningPhase.UNDERSTANDING
        "planning" -> PlanningPhase.PLANNING
        "responding" -> PlanningPhase.RESPONDING
        "validating" -> PlanningPhase.VALIDATING
        "committing" -> PlanningPhase.COMMITTING
        "applying" -> PlanningPhase.APPLYING
        "completed" -> PlanningPhase.COMPLETED
        "failed" -> PlanningPhase.FAILED
        "canceled" -> PlanningPhase.CANCELED
        "retrying" -> PlanningPhase.RETRYING
        else -> PlanningPhase.UNKNOWN
    }
    private companion object {
        /**
         * Milliseconds to wait between reconnect attempts.
         */
        const val DEFAULT_RECONNECT_DELAY_MILLIS = 1000L
        val JSON = Json { ignoreUnknownKeys = true }
    }
}
