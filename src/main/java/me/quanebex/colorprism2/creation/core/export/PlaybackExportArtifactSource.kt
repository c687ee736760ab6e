/*
 * Turns a version ID and expected SHA-256 into a verified local cache file handed out as a stream.
 * open gets a credential, checks it against the request and runs downloadAndVerify, which bridges
 * an asynchronous OkHttp call into the coroutine; the callback thread validates the response and
 * copyAndVerify streams the body to a file while counting and hashing. Callback and coroutine
 * share an AtomicReference to that file and a CompletableDeferred marking callback completion, so
 * an unclaimed file is deleted by whichever side ends last. Verification and storage errors end
 * open, download errors get one fresh credential, and cancellation propagates.
 */
package me.quanebex.colorprism2.creation.core.export

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

import me.quanebex.colorprism2.creation.api.CreationResult
import me.quanebex.colorprism2.creation.api.PlaybackAccess
import me.quanebex.colorprism2.creation.api.PlaybackRepository
import me.quanebex.colorprism2.creation.api.VersionId

import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody

/**
 * Downloads an export by creating a version-bound playback credential, validating
 * and following the returned signed URL, and verifying the bounded bytes before
 * exposing them.
 */
class PlaybackExportArtifactSource(
    private val playbackRepository: PlaybackRepository,
    private val httpClient: OkHttpClient,
    private val cacheDirectory: File
) : ExportArtifactSource {
    /**
     * With SSL redirects off, a redirect switching between HTTP and HTTPS is not followed but
     * returned as a 3xx response, which validateResponse then checks.
     */
    private val downloadClient = httpClient.newBuilder().followSslRedirects(false).build()

    override suspend fun open(versionId: VersionId, sha256: String): InputStream {
        // Malformed requests fail before any credential is created.
        validateRequestedIdentity(versionId, sha256)
        var lastFailure: ExportArtifactDownloadException? = null
        // createAccess and validateAccess run outside the try, so their failures end open at once
        // without a second attempt.
        repeat(MAX_URL_ATTEMPTS) { attempt ->
            val access = createAccess(versionId)
            val url = validateAccess(access, versionId, sha256)
            var temporaryFile: File? = null
            try {
                temporaryFile = downloadAndVerify(access, url)
                return deletingInputStream(temporaryFile)
            } catch (failure: CancellationException) {
                temporaryFile?.deleteAfterFailure(failure)
                throw failure
            } catch (failure: ExportArtifactVerificationException) {
                temporaryFile?.deleteAfterFailure(failure)
                throw failure
            } catch (failure: ExportArtifactStorageException) {
                temporaryFile?.deleteAfterFailure(failure)
                throw failure
            } catch (failure: ExportArtifactDownloadException) {
                // Download failures receive one fresh credential.
                // Verification and storage failures are terminal.
                temporaryFile?.deleteAfterFailure(failure)
                lastFailure = failure
                // On the last attempt the download failure itself propagates; earlier, the loop
                // requests a new credential.
                if (attempt == MAX_URL_ATTEMPTS - 1) throw failure
            }
        }
        // Each run of the loop returns or throws by its final attempt, so this throw only gives
        // the function an ending expression.
        throw requireNotNull(lastFailure)
    }
    private suspend fun createAccess(versionId: VersionId): PlaybackAccess {
        // A repository failure becomes a download exception that names only the reason's class.
        return when (val result = playbackRepository.createSession(versionId)) {
            is CreationResult.Success -> result.value
            is CreationResult.Failure -> throw ExportArtifactDownloadException(
                "Unable to create a playback session: ${result.reason::class.simpleName}"
            )
        }
    }
    /**
     * Every check here raises a verification failure, so a mismatched credential is never retried
     * by open.
     */
    private fun validateAccess(
        access: PlaybackAccess,
        versionId: VersionId,
        sha256: String
    ): HttpUrl {
        if (access.versionId != versionId) {
            throw ExportArtifactVerificationException("Playback version identity does not match")
        }
        if (access.sha256 != sha256 || !SHA256.matches(access.sha256)) {
            throw ExportArtifactVerificationException("Playback SHA-256 identity does not match")
        }
        if (access.contentLengthBytes <= 0L) {
            throw ExportArtifactVerificationException("Playback content length is invalid")
        }

        val url = access.url.toHttpUrlOrNull()
            ?.takeIf { it.scheme == "http" || it.isHttps }
            ?.takeIf { it.username.isEmpty() && it.password.isEmpty() && it.fragment == null }
        return url ?: throw ExportArtifactVerificationException(
            "Playback URL must use HTTP(S) without credentials or fragment"
        )
    }
    private suspend fun downloadAndVerify(access: PlaybackAccess, url: HttpUrl): File {
        // Holds the cache file while it may still need deleting; set by copyAndVerify on the
        // callback thread and cleared by whichever side takes ownership.
        val temporaryFile = AtomicReference<File?>(null)
        // Completed at the end of every callback, success or failure, so the cancellation path can
        // wait until callback cleanup is done.
        val callbackFinished = CompletableDeferred<Unit>()
        val call = downloadClient.newCall(
            Request.Builder()
                .url(url)
                .get()
                .build()
        )
        try {
            val verified = suspendCancellableCoroutine<File> { continuation ->
                // Cancelling the coroutine also cancels the HTTP call.
                continuation.invokeOnCancellation { call.cancel() }
                call.enqueue(object : Callback {
                    // Any file recorded so far is deleted, and the failure is delivered only if
                    // the coroutine is still waiting.
                    override fun onFailure(call: Call, e: IOException) {
                        val failure = ExportArtifactDownloadException("Signed URL request failed", e)
                        try {
                            temporaryFile.getAndSet(null)?.deleteAfterFailure(failure)
                            if (continuation.isActive) {
                                continuation.resumeWithException(failure)
                            }
                        } finally {
                            callbackFinished.complete(Unit)
                        }
                    }

                    override fun onResponse(call: Call, response: Response) {
                        try {
                            // A response arriving after cancellation is closed without reading the
                            // body.
                            if (!continuation.isActive) {
                                response.close()
                                return
                            }
                            // use closes the response even when validation or copying throws.
                            val completedFile = response.use { successfulResponse ->
                                copyAndVerify(
                                    body = validateResponse(successfulResponse, access),
                                    access = access,
                                    temporaryFile = temporaryFile,
                                    isActive = continuation::isActive
                                )
                            }
                            if (continuation.isActive) {
                                // If cancellation wins the race with this resume, the handler
                                // deletes the verified file instead of handing it over.
                                continuation.resume(completedFile) { _, cancelledFile, _ ->
                                    cancelledFile.deleteAfterFailure(
                                        CancellationException("Export artifact delivery was cancelled")
                                    )
                                }
                            } else {
                                // Cancelled during the copy's final steps, the finished file has
                                // no owner and is removed here.
                                completedFile.deleteAfterFailure(
                                    CancellationException("Export artifact download was cancelled")
                                )
                            }
                        } catch (failure: Throwable) {
                            val classified = classifyDownloadFailure(failure, continuation.isActive)
                            temporaryFile.getAndSet(null)?.deleteAfterFailure(classified)
                            if (continuation.isActive) {
                                continuation.resumeWithException(classified)
                            }
                        } finally {
                            callbackFinished.complete(Unit)
                        }
                    }
                })
            }
            // Clears the reference only if it still points at the returned file, so the
            // cancellation path cannot delete a file now owned by open.
            temporaryFile.compareAndSet(verified, null)
            return verified
        } catch (cancellation: CancellationException) {
            call.cancel()
            // Cancellation may reach this handler before OkHttp reports the call
            // failure. Keep the originating coroutine suspended until callback
            // cleanup can no longer run so the completed cache file does not leak.
            withContext(NonCancellable) {
                callbackFinished.await()
            }
            // Once the callback has finished, any file it left recorded is deleted before
            // cancellation propagates.
            temporaryFile.getAndSet(null)?.deleteAfterFailure(cancellation)
            throw cancellation
        }
    }

    /**
     * Scheme and redirect checks are verification failures, while a non-2xx status is a download
     * failure that open retries. Example: an HTTP playback URL answered by a 302 to HTTPS passes
     * the scheme checks, then fails as HTTP 302 because cross-scheme redirects are not followed.
     */
    private fun validateResponse(response: Response, access: PlaybackAccess): ResponseBody {
        val playbackUrl = access.url.toHttpUrlOrNull() ?: throw ExportArtifactVerificationException(
            "Playback URL is malformed"
        )
        val finalUrl = response.request.url
        // A playback URL that starts on HTTPS must not end on plaintext HTTP.
        // Non-HTTPS playback URLs remain allowed.
        val upgradedFromPlaintext = playbackUrl.isHttps && !finalUrl.isHttps
        if (upgradedFromPlaintext) {
            throw ExportArtifactVerificationException("Playback redirect left HTTPS")
        }
        if (response.code in 300..399) {
            // Location is resolved against the request URL, so a relative target such as /next
            // takes the request's scheme.
            val location = response.header("Location")?.let(response.request.url::resolve)
            val plaintextRedirect = location != null && location.scheme != "http" && !location.isHttps
            if (plaintextRedirect) {
                throw ExportArtifactVerificationException("Playback redirect target is not HTTP(S)")
            }
            val downgraded = playbackUrl.isHttps && location != null && !location.isHttps
            if (downgraded) {
                throw ExportArtifactVerificationException("Playback redirect targets plaintext HTTP")
            }
        }
        if (!response.isSuccessful) {
            throw ExportArtifactDownloadException("Signed URL returned HTTP ${response.code}")
        }
        val responseBody = response.body ?: throw ExportArtifactVerificationException(
            "Playback response has no body"
        )
        val declaredLength = responseBody.contentLength()
        // Length -1 means unknown and is left to copyAndVerify; a known length must match exactly,
        // so 999 against a 1000-byte credential fails.
        if (declaredLength >= 0L && declaredLength != access.contentLengthBytes) {
            throw ExportArtifactVerificationException("Playback response length does not match its credential")
        }
        return responseBody
    }

    /**
     * Returns the cache file only when the body ended at exactly the credential's byte count with
     * a matching SHA-256; the file is stored in temporaryFile before any write, so every failure
     * path can delete it.
     */
    private fun copyAndVerify(
        body: ResponseBody,
        access: PlaybackAccess,
        temporaryFile: AtomicReference<File?>,
        isActive: () -> Boolean
    ): File {
        prepareCacheDirectory()
        val destination = try {
            File.createTempFile(FILE_PREFIX, FILE_SUFFIX, cacheDirectory)
        } catch (e: IOException) {
            throw ExportArtifactStorageException("Unable to create export cache file", e)
        }
        temporaryFile.set(destination)
        // Streams that are still set here get closed when copying or closing fails.
        var input: InputStream? = null
        var output: BufferedOutputStream? = null
        try {
            val digest = MessageDigest.getInstance("SHA-256")
            input = body.byteStream()
            val openedOutput = try {
                BufferedOutputStream(FileOutputStream(destination))
            } catch (e: IOException) {
                throw ExportArtifactStorageException("Unable to open export cache file", e)
            }
            output = openedOutput
            var copied = 0L
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                // Activity is checked before and after each read, so cancellation stops the copy
                // within one buffer.
                ensureDownloadActive(isActive)
                val read = try {
                    input.read(buffer)
                } catch (e: IOException) {
                    if (!isActive()) throw cancelledDownload(e)
                    throw ExportArtifactDownloadException("Signed URL body failed while streaming", e)
                }
                if (read < 0) {
                    // Closing here flushes buffered bytes before the final checks; nulling output
                    // keeps the catch block from closing it again.
                    closeOutput(openedOutput)
                    output = null
                    break
                }
                if (read == 0) continue
                ensureDownloadActive(isActive)
                copied += read
                // Example: with a 1000-byte credential, reads of 800 then 300 bytes reach 1100 and
                // fail before those 300 are written.
                if (copied > access.contentLengthBytes) {
                    throw ExportArtifactVerificationException("Downloaded artifact exceeds the expected length")
                }
                try {
                    openedOutput.write(buffer, 0, read)
                } catch (e: IOException) {
                    throw ExportArtifactStorageException("Unable to write export cache file", e)
                }
                digest.update(buffer, 0, read)
            }
            closeInput(input, isActive)
            input = null
            ensureDownloadActive(isActive)
            // A body ending short, such as 900 of 1000 bytes, leaves the loop normally but fails
            // here, as does any digest mismatch.
            if (copied != access.contentLengthBytes || digest.hexDigest() != access.sha256) {
                throw ExportArtifactVerificationException("Downloaded artifact identity does not match its credential")
            }
            return destination
        } catch (failure: Throwable) {
            // Streams still open are closed with their close errors suppressed onto the original
            // failure, which is rethrown unchanged.
            output?.closeAfterFailure(failure, ::ExportArtifactStorageException)
            input?.closeAfterFailure(failure) { message, cause ->
                if (isActive()) {
                    ExportArtifactDownloadException(message, cause)
                } else {
                    cancelledDownload(cause)
                }
            }
            throw failure
        }
    }

    /**
     * Picks the exception the callback resumes the coroutine with.
     */
    private fun classifyDownloadFailure(failure: Throwable, isActive: Boolean): Throwable {
        val coroutineCancelled = failure is CancellationException
        if (!coroutineCancelled && !isActive) {
            // A failure after the continuation stopped is reported as cancellation.
            return cancelledDownload(failure)
        }
        val alreadyClassified = failure is ExportArtifactVerificationException ||
            failure is ExportArtifactStorageException ||
            failure is ExportArtifactDownloadException
        // Cancellation and the three export types pass through; a bare IOException not wrapped by
        // copyAndVerify becomes a retriable download failure; any other throwable passes through,
        // and open has no handler for it, so it is not retried.
        return when {
            coroutineCancelled || alreadyClassified -> failure
            failure is IOException -> ExportArtifactDownloadException(
                "Signed URL response failed while closing",
                failure
            )
            else -> failure
        }
    }

    private fun ensureDownloadActive(isActive: () -> Boolean) {
        if (!isActive()) {
            throw CancellationException("Export artifact download was cancelled")
        }
    }

    /**
     * Keeps the underlying error as the cause of the cancellation.
     */
    private fun cancelledDownload(cause: Throwable): CancellationException =
        CancellationException("Export artifact download was cancelled").also { it.initCause(cause) }

    private fun closeOutput(output: BufferedOutputStream) {
        try {
            output.close()
        } catch (e: IOException) {
            throw ExportArtifactStorageException("Unable to close export cache file", e)
        }
    }

    /**
     * An input close error counts as cancellation once the coroutine is inactive, otherwise as a
     * retriable download failure.
     */
    private fun closeInput(input: InputStream, isActive: () -> Boolean) {
        try {
            input.close()
        } catch (e: IOException) {
            if (!isActive()) throw cancelledDownload(e)
            throw ExportArtifactDownloadException("Unable to close signed URL body", e)
        }
    }

    /**
     * A close error is thrown only when there is no primary failure; otherwise it is attached as
     * suppressed so the primary one keeps propagating.
     */
    private fun <T : AutoCloseable> T.closeAfterFailure(
        primaryFailure: Throwable?,
        failureFactory: (String, Throwable) -> Throwable
    ) {
        try {
            close()
        } catch (e: Throwable) {
            val closeFailure = failureFactory("Unable to close export download resource", e)
            if (primaryFailure == null) throw closeFailure
            primaryFailure.addSuppressed(closeFailure)
        }
    }

    /**
     * A failed delete never throws; it is recorded as a suppressed IOException on the failure
     * being reported.
     */
    private fun File.deleteAfterFailure(failure: Throwable) {
        if (exists() && !delete()) {
            failure.addSuppressed(IOException("Unable to delete temporary export file"))
        }
    }

    private fun prepareCacheDirectory() {
        // Passes when the directory exists; a non-directory at that path, or a failed mkdirs, is a
        // storage failure.
        if (!cacheDirectory.isDirectory && (cacheDirectory.exists() || !cacheDirectory.mkdirs())) {
            throw ExportArtifactStorageException("Export cache directory is unavailable")
        }
    }

    /**
     * If opening fails, the verified file is deleted and a storage failure is thrown, which open
     * treats as terminal.
     */
    private fun deletingInputStream(file: File): InputStream {
        return try {
            DeleteOnCloseFileInputStream(file)
        } catch (failure: IOException) {
            file.deleteAfterFailure(failure)
            // Report local open errors as storage failures.
            throw ExportArtifactStorageException("Unable to open verified export cache file", failure)
        }
    }

    private fun validateRequestedIdentity(versionId: VersionId, sha256: String) {
        // Example: a 64-character uppercase hash or a blank version ID is rejected before any
        // credential is requested.
        if (versionId.value.isBlank() || !SHA256.matches(sha256)) {
            throw ExportArtifactVerificationException("A version ID and lowercase SHA-256 are required")
        }
    }
    private companion object {
        /**
         * The first credential plus one replacement after a download failure.
         */
        const val MAX_URL_ATTEMPTS = 2
        const val FILE_PREFIX = "colorprism-export-"
        const val FILE_SUFFIX = ".part"
        /**
         * Regex.matches needs the whole input to match, so longer or shorter strings fail.
         */
        val SHA256 = Regex("[0-9a-f]{64}")
    }
}

/**
 * Two lowercase hex digits per byte, for example 0x0a becomes "0a". A 32-byte SHA-256 gives the 64
 * characters the SHA256 regex expects. Masking stops sign extension, so byte -1 gives "ff", not a
 * longer string.
 */
internal fun MessageDigest.hexDigest(): String = digest().joinToString(separator = "") { byte ->
    "%02x".format(byte.toInt() and 0xff)
}
