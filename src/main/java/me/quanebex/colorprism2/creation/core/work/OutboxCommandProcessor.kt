package me.quanebex.colorprism2.creation.core.work

import java.io.IOException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import me.quanebex.colorprism2.creation.core.net.FrozenCommandTransport
import me.quanebex.colorprism2.creation.core.net.HttpOutcome
import me.quanebex.colorprism2.creation.core.outbox.CommandClaimResult
import me.quanebex.colorprism2.creation.core.outbox.CreationCommandStore

/**
 * Claims one outbox command under a lease, sends it through the command transport and moves it on
 * as the HTTP outcome says: 2xx completes it, a 401 with the identity gone pauses it until the
 * identity returns, 408/425/429/5xx and I/O failures retry it later, any other status (and a 202
 * that reports provider_submission_unknown) parks it for the user.
 */
internal class OutboxCommandProcessor(
    private val repository: CreationCommandStore,
    private val transport: FrozenCommandTransport,
    private val clock: EpochMillisClock,
    private val workerIdFactory: WorkerIdFactory,
) : CreationCommandProcessor {
    override suspend fun process(commandId: String): CommandProcessResult {
        val workerId = workerIdFactory.create()
        val claimed = when (
            val claim = repository.claim(commandId, workerId, clock.now(), LEASE_DURATION_MILLIS)
        ) {
            is CommandClaimResult.Claimed -> claim
            is CommandClaimResult.RetryAt -> return CommandProcessResult.RetryAt(claim.nextAttemptAtEpochMillis)
            CommandClaimResult.PausedIdentity -> return CommandProcessResult.PAUSED_IDENTITY
            CommandClaimResult.Finished -> return CommandProcessResult.SUCCESS
        }
        val outcome = try {
            transport.execute(claimed.command)
        } catch (_: IOException) {
            return retry(commandId, workerId, "network_error", claimed.attemptCount)
        }
        val now = clock.now()
        val errorCode = outcome.errorCode()
        return when {
            outcome.status == 202 && errorCode == PROVIDER_SUBMISSION_UNKNOWN -> {
                repository.needsUserAction(commandId, workerId, errorCode, outcome.status, outcome.body, now)
                CommandProcessResult.SUCCESS
            }
            outcome.status in 200..299 -> {
                repository.complete(commandId, workerId, outcome.status, outcome.body, now)
                CommandProcessResult.SUCCESS
            }
            outcome.status == 401 && outcome.identityUnavailable -> {
                repository.pauseClaimForIdentity(commandId, workerId, now)
                CommandProcessResult.PAUSED_IDENTITY
            }
            outcome.status == 401 || outcome.status in RETRYABLE_STATUSES || outcome.status >= 500 ->
                retry(commandId, workerId, errorCode ?: "http_${outcome.status}", claimed.attemptCount)
            else -> {
                repository.needsUserAction(
                    commandId,
                    workerId,
                    errorCode ?: "http_${outcome.status}",
                    outcome.status,
                    outcome.body,
                    now,
                )
                CommandProcessResult.SUCCESS
            }
        }
    }

    /** The delay doubles with each earlier attempt: 5 s, 10 s, 20 s … up to 15 minutes. */
    private suspend fun retry(
        commandId: String,
        workerId: String,
        failureCode: String,
        attemptCount: Int,
    ): CommandProcessResult {
        val now = clock.now()
        val delay = (BASE_RETRY_DELAY_MILLIS shl attemptCount.coerceIn(0, 20)).coerceAtMost(MAX_RETRY_DELAY_MILLIS)
        val nextAttemptAt = now + delay
        repository.retry(commandId, workerId, failureCode, nextAttemptAt, now)
        return CommandProcessResult.RetryAt(nextAttemptAt)
    }

    /** Reads error.code from the standard error body, or null when there is none. */
    private fun HttpOutcome.errorCode(): String? = runCatching {
        Json.parseToJsonElement(body).jsonObject["error"]?.jsonObject?.get("code")?.jsonPrimitive?.content
    }.getOrNull()

    private companion object {
        const val LEASE_DURATION_MILLIS = 5L * 60L * 1_000L
        const val BASE_RETRY_DELAY_MILLIS = 5_000L
        const val MAX_RETRY_DELAY_MILLIS = 15L * 60L * 1_000L
        const val PROVIDER_SUBMISSION_UNKNOWN = "provider_submission_unknown"
        val RETRYABLE_STATUSES = setOf(408, 425, 429)
    }
}
