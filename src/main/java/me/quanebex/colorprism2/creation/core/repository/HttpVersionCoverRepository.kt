/*
 * Loads a version's JPEG cover through an authenticated HTTP transport and keeps validated
 * response bodies as JSON files in a disk cache. load checks the id and derives a SHA-256 cache
 * key. Under a per-key mutex it tries the cache file first, and only on a miss takes a download
 * permit and fetches. Cached and fetched bodies both pass the same parse check, and only a body
 * that parses is written back, through a pending file. Non-2xx responses become failures based on
 * the error code in the body.
 */
package me.quanebex.colorprism2.creation.core.repository

import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import me.quanebex.colorprism2.common.LogSink
import me.quanebex.colorprism2.creation.api.CreationFailure
import me.quanebex.colorprism2.creation.api.CreationResult
import me.quanebex.colorprism2.creation.api.VersionCover
import me.quanebex.colorprism2.creation.api.VersionCoverRepository
import me.quanebex.colorprism2.creation.api.VersionId
import me.quanebex.colorprism2.creation.core.net.AuthenticatedReadTransport
import me.quanebex.colorprism2.creation.core.net.HttpOutcome

internal class HttpVersionCoverRepository(
    private val transport: AuthenticatedReadTransport,
    private val cacheDirectory: File,
    private val cacheScope: String,
) : VersionCoverRepository {
    /**
     * One mutex per cache key, so concurrent loads of one version wait for the first and then hit
     * its cache file instead of downloading again.
     */
    private val locks = ConcurrentHashMap<String, Mutex>()
    /**
     * Caps fetches at three at once across all keys; a permit is taken only after a cache miss,
     * while the key lock is held.
     */
    private val downloads = Semaphore(3)

    override suspend fun load(id: VersionId): CreationResult<VersionCover> = withContext(Dispatchers.IO) {
        val versionId = id.value
        // An id that fails the pattern never reaches the URL or the cache key, and no request id
        // exists yet.
        if (!ID.matches(versionId)) return@withContext invalid(null)
        // Cache key: hex SHA-256 of scope, policy and version id.
        val key = MessageDigest.getInstance("SHA-256")
            .digest(listOf(cacheScope, POLICY, versionId).joinToString("|").toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
        locks.getOrPut(key) { Mutex() }.withLock {
            // A cache hit returns without waiting for a download permit.
            readCache(File(cacheDirectory, "$key.json"), versionId)?.let { return@withContext CreationResult.Success(it) }
            downloads.withPermit {
                val outcome = try {
                    transport.get("versions/$versionId/cover?encoding=base64")
                } catch (_: IOException) {
                    LogSink.w(TAG, "cover_read_failed reason=network_error")
                    return@withContext CreationResult.Failure(CreationFailure.Offline)
                }
                if (outcome.status !in 200..299) return@withContext CreationResult.Failure(outcome.toFailure())
                parse(outcome.body, versionId)?.let { cover ->
                    writeCache(key, outcome.body)
                    return@withContext CreationResult.Success(cover)
                }
                LogSink.w(TAG, "cover_read_failed reason=version_cover_invalid")
                invalid(outcome.requestId)
            }
        }
    }

    private fun readCache(file: File, versionId: String): VersionCover? {
        if (!file.isFile) return null
        return try {
            val size = file.length()
            // Checking the length before readText keeps oversized files out of memory, and empty
            // files are rejected.
            if (size !in 1L..MAX_JSON_BYTES.toLong()) {
                LogSink.w(TAG, "cover_cache_unavailable reason=invalid_size")
                null
            } else parse(file.readText(Charsets.UTF_8), versionId) ?: run {
                LogSink.w(TAG, "cover_cache_unavailable reason=invalid_content")
                null
            }
        } catch (_: IOException) {
            LogSink.w(TAG, "cover_cache_unavailable reason=read_failed")
            null
        }
    }

    private fun writeCache(key: String, body: String) {
        try {
            // If the directory cannot be made, check throws IllegalStateException, which the catch
            // below logs.
            check(cacheDirectory.isDirectory || cacheDirectory.mkdirs())
            // readCache looks only at the .json name, so a write that fails midway leaves a
            // .pending file rather than a truncated .json.
            val pending = File(cacheDirectory, "$key.pending")
            pending.writeText(body, Charsets.UTF_8)
            Files.move(
                pending.toPath(),
                File(cacheDirectory, "$key.json").toPath(),
                StandardCopyOption.REPLACE_EXISTING,
            )
        } catch (_: IOException) {
            LogSink.w(TAG, "cover_cache_unavailable reason=write_failed")
        } catch (_: IllegalStateException) {
            LogSink.w(TAG, "cover_cache_unavailable reason=directory_unavailable")
        }
    }

    private fun parse(body: String, requestedId: String): VersionCover? {
        if (body.length !in 1..MAX_JSON_BYTES) return null
        return try {
            val root = Json.parseToJsonElement(body).jsonObject
            if (string(root, "version_id") != requestedId || string(root, "policy_version") != POLICY ||
                string(root, "mime_type") != "image/jpeg") return null
            val encoded = string(root, "content_base64") ?: return null
            // The bound counts characters, so a body with multi-byte text may pass a byte-based
            // limit differently.
            if (encoded.length !in 1..MAX_BASE64_BYTES) return null
            val bytes = Base64.getDecoder().decode(encoded)
            // The first two bytes must be FF D8 and the last two FF D9; a minimum of 4 lets both
            // pairs fit without overlapping.
            if (bytes.size !in 4..MAX_COVER_BYTES || bytes[0] != 0xFF.toByte() ||
                bytes[1] != 0xD8.toByte() || bytes[bytes.lastIndex - 1] != 0xFF.toByte() ||
                bytes.last() != 0xD9.toByte()) return null
            VersionCover(VersionId(requestedId), bytes, "image/jpeg", POLICY)
        } catch (_: IllegalArgumentException) {
            null
        } catch (_: IllegalStateException) {
            null
        }
    }

    private fun HttpOutcome.toFailure(): CreationFailure {
        // A code is taken only from a small body and only if it matches ERROR_CODE; otherwise a
        // 503 yields "http_503".
        val code = (if (body.length <= MAX_ERROR_BYTES) {
            runCatching { Json.parseToJsonElement(body).jsonObject["error"]?.jsonObject }
                .getOrNull()
                ?.let { string(it, "code") }
                ?.takeIf { ERROR_CODE.matches(it) }
        } else null) ?: "http_$status"
        LogSink.w(TAG, "cover_read_failed reason=$code status=$status")
        return when {
            // A 401 with identity_revoked maps to IdentityRevoked, any other 401 to
            // AuthenticationRequired, and a 409 to Conflict; a 404 without a code becomes
            // Rejected("http_404").
            status == 401 && code == "identity_revoked" -> CreationFailure.IdentityRevoked
            status == 401 -> CreationFailure.AuthenticationRequired
            status == 409 -> CreationFailure.Conflict(code, requestId)
            else -> CreationFailure.Rejected(code, requestId, "retry_cover")
        }
    }

    /**
     * Only string primitives count, so a numeric or null field yields null.
     */
    private fun string(obj: JsonObject, name: String): String? =
        (obj[name] as? JsonPrimitive)?.takeIf { it.isString }?.content

    private fun invalid(requestId: String?) = CreationResult.Failure(
        CreationFailure.Rejected("version_cover_invalid", requestId, "retry_cover"),
    )

    private companion object {
        const val TAG = "VersionCover"
        const val POLICY = "nonblack-v1"
        const val MAX_COVER_BYTES = 512 * 1024
        // 512 * 1024 = 524288 bytes; (524290 / 3) * 4 = 174763 * 4 = 699052 base64 characters, and
        // the JSON limit adds 4096 for 703148.
        const val MAX_BASE64_BYTES = ((MAX_COVER_BYTES + 2) / 3) * 4
        const val MAX_JSON_BYTES = MAX_BASE64_BYTES + 4 * 1024
        const val MAX_ERROR_BYTES = 16 * 1024
        val ID = Regex("[A-Za-z0-9_-]{1,128}")
        val ERROR_CODE = Regex("[a-z0-9_]{1,80}")
    }
}
