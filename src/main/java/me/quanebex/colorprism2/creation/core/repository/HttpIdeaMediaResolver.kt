/*
 * Turns idea media references into content the app can load. Bundled previews are returned as they
 * are. Private assets first get a short-lived access description from a backend POST. Catalog
 * images are downloaded straight from their own URL. Private images and motion photos are
 * downloaded, checked against a declared size and a SHA-256, while videos come back as a URL with
 * metadata. Catalog downloads share an LRU byte-bounded cache and a table of in-flight downloads
 * under one mutex, so concurrent callers for the same key await one shared Deferred. IOExceptions
 * during network work become Offline failures instead of propagating.
 */
package me.quanebex.colorprism2.creation.core.repository

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.time.OffsetDateTime
import java.time.format.DateTimeParseException
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import me.quanebex.colorprism2.creation.api.CreationCommandId
import me.quanebex.colorprism2.creation.api.CreationFailure
import me.quanebex.colorprism2.creation.api.CreationResult
import me.quanebex.colorprism2.creation.api.IdeaMediaContent
import me.quanebex.colorprism2.creation.api.IdeaMediaReference
import me.quanebex.colorprism2.creation.api.IdeaMediaResolver
import me.quanebex.colorprism2.creation.api.IdeaMediaType
import me.quanebex.colorprism2.creation.core.net.FrozenCommandTransport
import me.quanebex.colorprism2.creation.core.net.FrozenHttpCommand
import me.quanebex.colorprism2.creation.core.net.HttpOutcome
import me.quanebex.colorprism2.creation.core.net.LOOPBACK_HOSTS
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 灵感媒体解析器：私有资源先向后端申请短期访问地址，图片下载后按后端给出的 SHA-256 校验；目录图片按请求缓存在内存中。
 */
internal class HttpIdeaMediaResolver(
    private val commandTransport: FrozenCommandTransport,
    mediaClient: OkHttpClient,
    private val idempotencyKeyFactory: () -> String = { UUID.randomUUID().toString() },
    private val commandIdFactory: () -> String = { UUID.randomUUID().toString() },
    private val allowLoopbackHttp: Boolean = false,
    private val catalogImageByteLimit: Long = MAX_CATALOG_IMAGE_BYTES,
    private val catalogCacheByteLimit: Long = MAX_CATALOG_CACHE_BYTES,
    catalogDownloadConcurrency: Int = MAX_CONCURRENT_CATALOG_DOWNLOADS,
) : IdeaMediaResolver {
    // Zero or negative limits are rejected at construction with IllegalArgumentException, so later
    // size comparisons and the semaphore always have a positive bound.
    init {
        require(catalogImageByteLimit > 0)
        require(catalogCacheByteLimit > 0)
        require(catalogDownloadConcurrency > 0)
    }

    // With redirects disabled, a 3xx response is not successful, so it ends as an IOException and
    // an Offline result. The origin checks below therefore compare the answered request against
    // the one sent.
    private val secureMediaClient = mediaClient.newBuilder().followSslRedirects(false).followRedirects(false).build()

    /** 保护目录图片缓存与进行中的下载表。 */
    private val catalogCacheMutex = Mutex()
    // The scope is detached from callers, so cancelling a caller does not stop a download others
    // may share. SupervisorJob keeps one failed download from cancelling its siblings.
    private val catalogDownloadScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // Caps simultaneous catalog downloads. Further owners suspend until a permit frees.
    private val catalogDownloadSlots = Semaphore(catalogDownloadConcurrency)
    // accessOrder = true makes iteration run from least to most recently read. The `get` in
    // `resolveCatalog` refreshes recency, and the first entry is the next to evict.
    private val catalogMediaCache = LinkedHashMap<CatalogCacheKey, IdeaMediaContent.RemoteImage>(16, 0.75f, true)
    // Holds one Deferred per key from the moment an owner claims it until `downloadCatalog`
    // completes it and removes the entry.
    private val catalogDownloads = mutableMapOf<CatalogCacheKey, CompletableDeferred<CreationResult<IdeaMediaContent>>>()
    // Running sum of cached image sizes in bytes. It changes only inside `cacheCatalogMedia`,
    // under `catalogCacheMutex`.
    private var catalogCacheBytes = 0L

    // Each reference subtype maps to one strategy. Unknown references are rejected as unsupported
    // without any I/O.
    override suspend fun resolve(reference: IdeaMediaReference): CreationResult<IdeaMediaContent> =
        when (reference) {
            is IdeaMediaReference.CuratedPreview -> resolveBundled(reference)
            is IdeaMediaReference.PrivateAsset -> resolvePrivate(reference)
            is IdeaMediaReference.CatalogMedia -> resolveCatalog(reference)
            is IdeaMediaReference.Unknown -> unsupported()
        }

    private suspend fun resolveCatalog(
        reference: IdeaMediaReference.CatalogMedia,
    ): CreationResult<IdeaMediaContent> {
        // These checks run before URL parsing, so read-only or blank references get
        // `unsupported_media_reference` rather than `invalid_request`.
        if (reference.isReadOnly || reference.mediaUrl.isBlank()) return unsupported()
        if (reference.mediaType != IdeaMediaType.IMAGE) return unsupported()
        // An unparseable or disallowed URL yields `invalid_request` with user action "retry".
        val mediaUrl = reference.mediaUrl.toHttpUrlOrNull() ?: return invalidRequest()
        if (!mediaUrl.isValidMediaUrl()) return invalidRequest()

        // The key uses the normalized URL string and the raw type. The same story and card under a
        // different URL or type is cached as a separate entry.
        val cacheKey = CatalogCacheKey(
            storyId = reference.storyId,
            cardId = reference.cardId,
            mediaUrl = mediaUrl.toString(),
            rawMediaType = reference.rawMediaType,
        )
        // Cache, then in-flight table, then claim ownership, all under one lock. This guarantees
        // exactly one caller per key creates and registers the Deferred.
        val lookup = catalogCacheMutex.withLock {
            catalogMediaCache[cacheKey]?.let { return@withLock CatalogLookup.Cached(it) }
            catalogDownloads[cacheKey]?.let { return@withLock CatalogLookup.Pending(it) }
            CompletableDeferred<CreationResult<IdeaMediaContent>>().also { pending ->
                catalogDownloads[cacheKey] = pending
            }.let(CatalogLookup::Owner)
        }
        // Cached returns immediately. Owner starts the download and then waits. Pending only waits
        // on the owner's Deferred.
        return when (lookup) {
            is CatalogLookup.Cached -> CreationResult.Success(lookup.content)
            is CatalogLookup.Owner -> {
                // 下载在独立作用域中运行并受并发槽位限制，调用方只等待共享结果。
                catalogDownloadScope.launch {
                    // The permit is held for the whole download and cache update, so at most
                    // `catalogDownloadConcurrency` run at once.
                    catalogDownloadSlots.withPermit {
                        downloadCatalog(
                            reference = reference,
                            mediaUrl = mediaUrl,
                            cacheKey = cacheKey,
                            pending = lookup.result,
                        )
                    }
                }
                // The owner waits like any other caller. Cancelling it ends only this await, not
                // the launched download.
                lookup.result.await()
            }

            is CatalogLookup.Pending -> lookup.result.await()
        }
    }

    // Always completes `pending`, either with the result or exceptionally, and removes it from the
    // in-flight table, so waiters never hang on a finished download.
    private suspend fun downloadCatalog(
        reference: IdeaMediaReference.CatalogMedia,
        mediaUrl: HttpUrl,
        cacheKey: CatalogCacheKey,
        pending: CompletableDeferred<CreationResult<IdeaMediaContent>>,
    ): CreationResult<IdeaMediaContent> {
        // 下载器拥有完成权；请求取消只取消共享 Deferred 的等待者。
        // 收尾在 NonCancellable 中进行，确保取消时仍能完成共享结果。
        val result = try {
            downloadCatalogUncached(reference, mediaUrl)
        } catch (exception: Exception) {
            withContext(NonCancellable) {
                catalogCacheMutex.withLock {
                    // The identity check leaves in place any newer Deferred registered for the
                    // same key.
                    if (catalogDownloads[cacheKey] === pending) catalogDownloads.remove(cacheKey)
                    // Every waiter's `await` rethrows this exception.
                    pending.completeExceptionally(exception)
                }
            }
            throw exception
        }
        withContext<Unit>(NonCancellable) {
            catalogCacheMutex.withLock {
                // 控制器完成与状态共享保持同一同步屏障，迟到回填不能早于它暴露成功内容。
                (result as? CreationResult.Success)
                    ?.value
                    ?.takeIf { it is IdeaMediaContent.RemoteImage }
                    ?.let {
                        // Only successful RemoteImage results are cached. Failures are not stored,
                        // so the next request for the key downloads again.
                        cacheCatalogMedia(cacheKey, it as IdeaMediaContent.RemoteImage)
                    }
                // Completion happens after caching and inside the lock. A caller who finds the
                // in-flight entry gone will then find the cached image instead of starting a
                // duplicate download.
                pending.complete(result)
                if (catalogDownloads[cacheKey] === pending) catalogDownloads.remove(cacheKey)
            }
        }
        return result
    }

    private suspend fun downloadCatalogUncached(
        reference: IdeaMediaReference.CatalogMedia,
        mediaUrl: HttpUrl,
    ): CreationResult<IdeaMediaContent> {
        // Same bounded-read pattern as `downloadImage`, but limited by `catalogImageByteLimit`
        // with no declared length or hash to match.
        val bytes = try {
            withContext(Dispatchers.IO) {
                secureMediaClient.newCall(Request.Builder().url(mediaUrl).get().build()).execute().use { response ->
                    if (!response.isSuccessful) throw IOException("Catalog media request failed")
                    if (!response.request.url.hasSameOriginAs(mediaUrl)) {
                        throw IOException("Catalog media request changed origin")
                    }
                    val body = response.body ?: throw IOException("Catalog media body is missing")
                    // `contentLength()` is -1 when the length is unknown, which passes here. The
                    // counting loop below still enforces the limit.
                    if (body.contentLength() > catalogImageByteLimit) {
                        throw IOException("Catalog media is too large")
                    }
                    body.byteStream().use { stream ->
                        val output = ByteArrayOutputStream()
                        val buffer = ByteArray(DOWNLOAD_BUFFER_BYTES)
                        var total = 0L
                        while (true) {
                            val read = stream.read(buffer)
                            if (read < 0) break
                            total += read
                            // With an 8 MiB limit, the read that pushes `total` past 8,388,608
                            // bytes throws before writing, so at most one buffer beyond the limit
                            // is read.
                            if (total > catalogImageByteLimit) throw IOException("Catalog media is too large")
                            output.write(buffer, 0, read)
                        }
                        output.toByteArray()
                    }
                }
            }
        } catch (_: IOException) {
            // Status, origin, size and stream errors all surface to callers as Offline.
            return CreationResult.Failure(CreationFailure.Offline)
        }
        // 声明的类型不是图片时回退为通用图片类型。
        val coilMimeType = reference.rawMediaType.takeIf { it.startsWith("image/") } ?: "image/*"
        return CreationResult.Success(
            IdeaMediaContent.RemoteImage(
                assetId = "catalog:${reference.storyId}:${reference.cardId}",
                bytes = bytes,
                mimeType = coilMimeType,
                mediaType = reference.mediaType,
            ),
        )
    }

    // Callers must hold `catalogCacheMutex`, because this mutates the map and the byte counter
    // together.
    private fun cacheCatalogMedia(
        key: CatalogCacheKey,
        content: IdeaMediaContent.RemoteImage,
    ) {
        val size = content.bytes.size.toLong()
        // 单图超过缓存上限时不进入缓存。
        if (size > catalogCacheByteLimit) return
        // Replacing an existing key first subtracts its old size, so the counter never counts one
        // key twice.
        catalogMediaCache.remove(key)?.let { removed -> catalogCacheBytes -= removed.bytes.size.toLong() }
        // Example with a 48 MiB limit holding images of 20 and 20 MiB: inserting 10 MiB gives 50 >
        // 48, so the least recently read 20 MiB entry goes. Now 30 MiB is within the limit and the
        // new image is added.
        while (catalogCacheBytes + size > catalogCacheByteLimit && catalogMediaCache.isNotEmpty()) {
            val least = catalogMediaCache.entries.first()
            catalogCacheBytes -= least.value.bytes.size.toLong()
            catalogMediaCache.remove(least.key)
        }
        catalogMediaCache[key] = content
        catalogCacheBytes += size
    }

    // Pure mapping with no I/O. The preview key is passed through for bundled lookup.
    private fun resolveBundled(reference: IdeaMediaReference.CuratedPreview): CreationResult<IdeaMediaContent> =
        if (reference.isReadOnly || reference.previewKey.isBlank()) {
            unsupported()
        } else {
            CreationResult.Success(IdeaMediaContent.BundledPreview(reference.previewKey, reference.mediaType))
        }

    private suspend fun resolvePrivate(reference: IdeaMediaReference.PrivateAsset): CreationResult<IdeaMediaContent> {
        // Ids must be non-blank and at most 128 characters before any request is built.
        if (reference.isReadOnly || !reference.assetId.isValidId()) return unsupported()
        val idempotencyKey = idempotencyKeyFactory()
        // The default UUID key is 36 printable ASCII characters, which passes. A custom factory
        // outside 16 to 128 printable characters yields `invalid_request`.
        if (!idempotencyKey.isValidIdempotencyKey()) return invalidRequest()
        // `path` percent-encodes the asset id as a single segment, so an id such as "a/b" cannot
        // add extra path levels.
        val command = FrozenHttpCommand(
            id = CreationCommandId(commandIdFactory()),
            method = "POST",
            relativePath = path("assets", reference.assetId, "access-sessions"),
            jsonBody = "{}",
            idempotencyKey = idempotencyKey,
        )
        // Only IOException is mapped to Offline here. Other exceptions from the transport
        // propagate to the caller.
        val outcome = try {
            commandTransport.execute(command)
        } catch (_: IOException) {
            return CreationResult.Failure(CreationFailure.Offline)
        }
        // Any non-2xx status is classified by `toFailure` from the error body.
        if (outcome.status !in 200..299) return CreationResult.Failure(outcome.toFailure())
        val access = try {
            // A malformed body (kotlinx SerializationException is an IllegalArgumentException), a
            // non-object body, or any failed `require` in `toAccess` lands in the catches below as
            // Unknown.
            JSON.parseToJsonElement(outcome.body).jsonObject.toAccess(reference, outcome.requestId)
        } catch (_: IllegalArgumentException) {
            return CreationResult.Failure(CreationFailure.Unknown(outcome.requestIdFromBody()))
        } catch (_: IllegalStateException) {
            return CreationResult.Failure(CreationFailure.Unknown(outcome.requestIdFromBody()))
        }

        // `toAccess` has already checked the MIME type and size rules for this media type.
        return when (reference.mediaType) {
            IdeaMediaType.IMAGE,
            IdeaMediaType.MOTION_PHOTO,
                -> downloadImage(reference, access)

            // Videos are not downloaded. The caller streams from the URL, which `toAccess`
            // guaranteed supports byte ranges.
            IdeaMediaType.VIDEO -> CreationResult.Success(
                IdeaMediaContent.RemoteVideo(
                    assetId = reference.assetId,
                    url = access.url.toString(),
                    mimeType = access.mimeType,
                    expiresAt = access.expiresAt,
                    contentLength = access.contentLength,
                    rangeSupported = access.rangeSupported,
                ),
            )

            IdeaMediaType.UNKNOWN -> unsupported()
        }
    }

    private suspend fun downloadImage(
        reference: IdeaMediaReference.PrivateAsset,
        access: AssetAccess,
    ): CreationResult<IdeaMediaContent> {
        // 先校验响应来源，再按声明大小限量读取。
        val bytes = try {
            kotlinx.coroutines.withContext(Dispatchers.IO) {
                secureMediaClient.newCall(Request.Builder().url(access.url).get().build()).execute().use { response ->
                    if (!response.request.url.hasSameOriginAs(access.url)) {
                        throw IOException("Image access changed origin")
                    }
                    if (!response.isSuccessful) throw IOException("Image access failed")
                    val body = response.body ?: throw IOException("Image body is missing")
                    body.byteStream().use { stream ->
                        val output = ByteArrayOutputStream(access.contentLength.toInt())
                        val buffer = ByteArray(DOWNLOAD_BUFFER_BYTES)
                        var total = 0L
                        while (true) {
                            val read = stream.read(buffer)
                            if (read < 0) break
                            total += read
                            // If 1,000 bytes were declared and the stream delivers 1,001, reading
                            // stops at once rather than buffering the rest.
                            if (total > access.contentLength || total > MAX_IMAGE_BYTES) {
                                throw IOException("Image exceeded its declared size")
                            }
                            output.write(buffer, 0, read)
                        }
                        // A body shorter than declared is rejected too, so only exact-length
                        // bodies reach the hash check.
                        if (total != access.contentLength) {
                            throw IOException("Image did not match its declared size")
                        }
                        output.toByteArray()
                    }
                }
            }
        } catch (_: IOException) {
            return CreationResult.Failure(CreationFailure.Offline)
        }

        // 声明中的哈希必须与实际字节一致。
        if (MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) } != access.sha256) {
            // A hash mismatch is reported as Unknown, not Offline, carrying the request id from
            // the access response.
            return CreationResult.Failure(CreationFailure.Unknown(access.requestId))
        }
        return CreationResult.Success(
            IdeaMediaContent.RemoteImage(
                assetId = reference.assetId,
                bytes = bytes,
                mimeType = access.mimeType,
                mediaType = reference.mediaType,
            ),
        )
    }

    // Validates the access-session body and throws IllegalArgumentException on the first
    // violation. `resolvePrivate` turns that into an Unknown failure.
    private fun JsonObject.toAccess(
        reference: IdeaMediaReference.PrivateAsset,
        headerRequestId: String?,
    ): AssetAccess {
        // A `request_id` in the body wins over the one from the response header.
        val requestId = nullableString("request_id") ?: headerRequestId
        val url = requiredString("url").toHttpUrlOrNull()
        require(url != null && url.isValidMediaUrl()) { "A valid HTTP(S) media URL is required" }
        val mimeType = requiredString("mime_type")
        require(mimeType.length <= MAX_MIME_TYPE_LENGTH) { "MIME type is too long" }
        val contentLength = requiredPositiveLong("content_length")
        val rangeSupported = requiredBoolean("range_supported")
        val expiresAt = requiredString("expires_at")
        // 过期时间须为带时区偏移的 ISO-8601 时间。
        try {
            // The parsed value is discarded and the original string is kept. A local time without
            // an offset fails here.
            OffsetDateTime.parse(expiresAt)
        } catch (exception: DateTimeParseException) {
            throw IllegalArgumentException("Invalid asset access expiry", exception)
        }
        // The 200 MiB cap applies to every type before the stricter per-type checks.
        require(contentLength <= MAX_ASSET_BYTES) { "Asset is too large" }
        when (reference.mediaType) {
            IdeaMediaType.IMAGE,
            IdeaMediaType.MOTION_PHOTO,
                -> {
                require(mimeType.startsWith("image/")) { "Image MIME type is required" }
                require(contentLength <= MAX_IMAGE_BYTES) { "Image is too large" }
            }

            IdeaMediaType.VIDEO -> {
                require(mimeType.startsWith("video/")) { "Video MIME type is required" }
                require(rangeSupported) { "Video access must support byte ranges" }
            }

            // UNKNOWN references already return unsupported in `resolvePrivate`. This keeps the
            // `when` exhaustive.
            IdeaMediaType.UNKNOWN -> throw IllegalArgumentException("Unsupported media type")
        }
        val sha256 = requiredString("sha256")
        // Only 64 lowercase hex characters pass, so an uppercase digest is rejected.
        require(SHA256_PATTERN.matches(sha256)) { "Invalid asset digest" }
        return AssetAccess(
            requestId = requestId,
            url = url,
            expiresAt = expiresAt,
            mimeType = mimeType,
            contentLength = contentLength,
            sha256 = sha256,
            rangeSupported = rangeSupported,
        )
    }

    // Rejects URLs that carry user credentials or a fragment, as well as any scheme other than
    // https; plain http only for a loopback host, and only when the caller allows it.
    private fun HttpUrl.isValidMediaUrl(): Boolean =
        (isHttps || allowLoopbackHttp && host in LOOPBACK_HOSTS) &&
            username.isEmpty() && password.isEmpty() && fragment == null

    // The path and query are ignored. Only scheme, host and port must match.
    private fun HttpUrl.hasSameOriginAs(expected: HttpUrl): Boolean =
        scheme == expected.scheme && host == expected.host && port == expected.port

    // The placeholder scheme and host exist only to reuse HttpUrl's segment encoding. The leading
    // slash is dropped to give a relative path such as "assets/x/access-sessions".
    private fun path(vararg segments: String): String =
        HttpUrl.Builder().scheme("https").host("localhost").apply {
            segments.forEach(::addPathSegment)
        }.build().encodedPath.removePrefix("/")

    // Examples: 401 with code `identity_revoked` gives IdentityRevoked, 503 gives Offline, and 404
    // with no error object gives Rejected("http_404", header request id, null).
    private fun HttpOutcome.toFailure(): CreationFailure {
        val problem = runCatching { JSON.parseToJsonElement(body).jsonObject["error"]?.jsonObject }.getOrNull()
        val code = problem?.nullableString("code") ?: "http_$status"
        val problemRequestId = problem?.nullableString("request_id") ?: requestId
        val userAction = problem?.nullableString("user_action")
        return when {
            status == 401 && code == "identity_revoked" -> CreationFailure.IdentityRevoked
            status == 401 -> CreationFailure.AuthenticationRequired
            status == 409 -> CreationFailure.Conflict(code, problemRequestId)
            // Timeouts, too-early, rate limiting and server errors are treated as retryable
            // connectivity problems.
            status == 408 || status == 425 || status == 429 || status >= 500 -> CreationFailure.Offline
            else -> CreationFailure.Rejected(code, problemRequestId, userAction)
        }
    }

    // Falls back to the header request id when the body is not a JSON object or has no usable
    // `request_id`.
    private fun HttpOutcome.requestIdFromBody(): String? =
        runCatching { JSON.parseToJsonElement(body).jsonObject.nullableString("request_id") }
            .getOrNull() ?: requestId

    private fun unsupported(): CreationResult.Failure =
        CreationResult.Failure(CreationFailure.Rejected("unsupported_media_reference", null, null))

    private fun invalidRequest(): CreationResult.Failure =
        CreationResult.Failure(CreationFailure.Rejected("invalid_request", null, "retry"))

    private fun String.isValidId(): Boolean = !isBlank() && length <= MAX_ID_LENGTH

    // Accepts only printable ASCII, space through tilde.
    private fun String.isValidIdempotencyKey(): Boolean = length in 16..128 && all { it in ' '..'~' }

    // A blank value counts as missing.
    private fun JsonObject.requiredString(name: String): String =
        nullableString(name)?.takeIf(String::isNotBlank)
            ?: throw IllegalArgumentException("Missing $name")

    // An absent key and JSON null both give null. A nested object or array makes `jsonPrimitive`
    // throw IllegalArgumentException.
    private fun JsonObject.nullableString(name: String): String? {
        val primitive = this[name] ?: return null
        if (primitive is JsonNull) return null
        return primitive.jsonPrimitive.contentOrNull
    }

    // Zero, negative or non-integer values are reported as missing.
    private fun JsonObject.requiredPositiveLong(name: String): Long =
        this[name]?.jsonPrimitive?.longOrNull?.takeIf { it > 0L }
            ?: throw IllegalArgumentException("Missing $name")

    private fun JsonObject.requiredBoolean(name: String): Boolean =
        this[name]?.jsonPrimitive?.booleanOrNull
            ?: throw IllegalArgumentException("Missing $name")

    // Validated access data. `url` has passed `isValidMediaUrl`, and `sha256` is lowercase hex.
    private data class AssetAccess(
        val requestId: String?,
        val url: HttpUrl,
        val expiresAt: String,
        val mimeType: String,
        val contentLength: Long,
        val sha256: String,
        val rangeSupported: Boolean,
    )

    // Equality over all four fields decides cache hits and in-flight sharing.
    private data class CatalogCacheKey(
        val storyId: String,
        val cardId: String,
        val mediaUrl: String,
        val rawMediaType: String,
    )

    // The result of the locked lookup, letting the awaiting and launching happen outside the
    // mutex.
    private sealed interface CatalogLookup {
        data class Cached(val content: IdeaMediaContent.RemoteImage) : CatalogLookup
        data class Owner(val result: CompletableDeferred<CreationResult<IdeaMediaContent>>) : CatalogLookup
        data class Pending(val result: CompletableDeferred<CreationResult<IdeaMediaContent>>) : CatalogLookup
    }

    private companion object {
        val JSON = Json { ignoreUnknownKeys = true }
        val SHA256_PATTERN = Regex("^[a-f0-9]{64}$")
        const val DOWNLOAD_BUFFER_BYTES = 65536
        const val MAX_ID_LENGTH = 128
        const val MAX_MIME_TYPE_LENGTH = 100
        /**
         * 32 MiB, or 33,554,432 bytes, per private image or motion photo.
         */
        const val MAX_IMAGE_BYTES = 32L * 1024L * 1024L
        const val MAX_ASSET_BYTES = 200L * 1024L * 1024L
        const val MAX_CATALOG_IMAGE_BYTES = 8L * 1024L * 1024L
        /**
         * Total budget for the catalog cache. A single image larger than this is never cached.
         */
        const val MAX_CATALOG_CACHE_BYTES = 48L * 1024L * 1024L
        const val MAX_CONCURRENT_CATALOG_DOWNLOADS = 4
    }
}
