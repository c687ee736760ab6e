/*
 * Copies local asset streams into private files in two steps: stage writes a pending file while
 * computing its SHA-256 and byte count, then commit moves that file into the completed directory
 * and returns a record of it. Motion photos follow the same stage-then-commit path in their own
 * pair of directories. Each record carries a storage key, which is the file's path relative to the
 * store root. Every commit and open recomputes that key from the asset ID and rejects a record
 * whose key differs. All work runs on Dispatchers.IO, and commit throws IOException unless stage
 * has first left a pending file for that ID.
 */
package me.quanebex.colorprism2.photo.core

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import kotlin.io.resolve
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import me.quanebex.colorprism2.photo.api.LocalAssetId

/** Keeps pending imports and completed private copies in separate filesystem directories. */
class FileLocalAssetPrivateStore(rootDirectory: File) : LocalAssetPrivateStore, MotionPhotoPrivateStore {
    /**
     * Everything lives under rootDirectory/local-assets. The four subdirectories are only created
     * by ensureDirectories, so they may not exist until the first stage or commit.
     */
    private val root = rootDirectory.resolve(ROOT_DIRECTORY)
    private val temporaryDirectory = root.resolve(TEMPORARY_DIRECTORY)
    private val completedDirectory = root.resolve(COMPLETED_DIRECTORY)
    private val motionPhotoTemporaryDirectory = root.resolve(MOTION_PHOTO_TEMPORARY_DIRECTORY)
    private val motionPhotoCompletedDirectory = root.resolve(MOTION_PHOTO_COMPLETED_DIRECTORY)

    /**
     * Opening the output with append=false truncates any earlier pending file for the same ID, so
     * restaging starts clean. The input stream is closed by use on both success and failure. A
     * failure partway through leaves a partial .part file behind, which discardTemporary can
     * remove.
     */
    override suspend fun stage(assetId: LocalAssetId, input: InputStream): TemporaryPrivateCopy = withContext(Dispatchers.IO) {
        ensureDirectories()
        val destination = temporaryFile(assetId)
        val digest = MessageDigest.getInstance(SHA_256)
        var byteCount = 0L
        input.use { source ->
            FileOutputStream(destination, false).use { target ->
                val buffer = ByteArray(COPY_BUFFER_BYTES)
                while (true) {
                    val read = source.read(buffer)
                    if (read < 0) break
                    target.write(buffer, 0, read)
                    digest.update(buffer, 0, read)
                    byteCount += read
                }
                // Flushes the written bytes to storage before the record is returned, so a later
                // commit publishes fully written data.
                target.fd.sync()
            }
        }

        // The hash and size describe exactly the bytes written. An empty stream gives sizeBytes 0
        // and the SHA-256 of empty input.
        TemporaryPrivateCopy(
            assetId = assetId,
            temporaryKey = temporaryKey(assetId),
            sha256 = digest.digest().toHex(),
            sizeBytes = byteCount,
        )
    }

    override suspend fun commit(temporaryCopy: TemporaryPrivateCopy): CompletedPrivateCopy = withContext(Dispatchers.IO) {
        ensureDirectories()
        // For ID "abc" the only accepted key is "pending/abc.part". A record built for another ID,
        // or with a completed key, fails here with IllegalArgumentException.
        require(temporaryCopy.temporaryKey == temporaryKey(temporaryCopy.assetId)) {
            "Temporary copy key does not match its local asset ID"
        }
        val source = temporaryFile(temporaryCopy.assetId)
        val destination = completedFile(temporaryCopy.assetId)
        if (!source.isFile) throw IOException("Temporary private copy is unavailable")

        try {
            // REPLACE_EXISTING overwrites a previous completed copy of the same ID. ATOMIC_MOVE
            // means readers see either the old file or the new one.
            Files.move(source.toPath(), destination.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        } catch (e: AtomicMoveNotSupportedException) {
            // Used when the filesystem cannot move atomically. A false result from renameTo
            // becomes an IOException, and the pending file stays in place.
            if (!source.renameTo(destination)) throw IOException("Private copy could not be published atomically")
        }

        // Hash and size are carried over from the staged record rather than read back from the
        // moved file.
        CompletedPrivateCopy(
            assetId = temporaryCopy.assetId,
            storageKey = completedKey(temporaryCopy.assetId),
            sha256 = temporaryCopy.sha256,
            sizeBytes = temporaryCopy.sizeBytes,
        )
    }

    /**
     * A completed file takes precedence over a pending one for the same ID. Its hash and size are
     * recomputed by reading the whole file, so the cost grows with file size.
     */
    override suspend fun inspect(assetId: LocalAssetId): PrivateCopyState = withContext(Dispatchers.IO) {
        val completed = completedFile(assetId)
        if (completed.isFile) {
            val digest = MessageDigest.getInstance(SHA_256)
            var byteCount = 0L
            FileInputStream(completed).use { source ->
                val buffer = ByteArray(COPY_BUFFER_BYTES)
                while (true) {
                    val read = source.read(buffer)
                    if (read < 0) break
                    digest.update(buffer, 0, read)
                    byteCount += read
                }
            }
            return@withContext PrivateCopyState.Completed(
                CompletedPrivateCopy(
                    assetId = assetId,
                    storageKey = completedKey(assetId),
                    sha256 = digest.digest().toHex(),
                    sizeBytes = byteCount,
                ),
            )
        }

        val temporary = temporaryFile(assetId)
        // A pending file is reported only by its current length, without hashing.
        if (temporary.isFile) PrivateCopyState.Temporary(temporary.length()) else PrivateCopyState.Missing
    }

    /**
     * Returns null when the completed file is absent. The caller must close any stream that is
     * returned.
     */
    override suspend fun openCompleted(copy: CompletedPrivateCopy): InputStream? = withContext(Dispatchers.IO) {
        require(copy.storageKey == completedKey(copy.assetId)) {
            "Completed copy key does not match its local asset ID"
        }
        completedFile(copy.assetId).takeIf(File::isFile)?.let { FileInputStream(it) }
    }

    override suspend fun discardTemporary(assetId: LocalAssetId) = withContext(Dispatchers.IO) {
        val file = temporaryFile(assetId)
        // A file that is already absent is not an error, so repeated discards succeed.
        if (file.exists() && !file.delete()) throw IOException("Temporary private copy could not be removed")
        // Makes Unit the value of the block, and so the function's inferred result type.
        Unit
    }

    override suspend fun discardCompleted(assetId: LocalAssetId) = withContext(Dispatchers.IO) {
        val file = completedFile(assetId)
        if (file.exists() && !file.delete()) throw IOException("Completed private copy could not be removed")
        Unit
    }

    /**
     * Unlike stage, this returns the completed record type, but its storageKey is still the
     * pending key. commitMotionPhoto requires that key and replaces it.
     */
    override suspend fun stageMotionPhoto(
        assetId: LocalAssetId,
        input: InputStream,
    ): CompletedMotionPhotoCopy = withContext(Dispatchers.IO) {
        ensureDirectories()
        val destination = motionPhotoTemporaryFile(assetId)
        val digest = MessageDigest.getInstance(SHA_256)
        var byteCount = 0L
        input.use { source ->
            FileOutputStream(destination, false).use { target ->
                val buffer = ByteArray(COPY_BUFFER_BYTES)
                while (true) {
                    val read = source.read(buffer)
                    if (read < 0) break
                    target.write(buffer, 0, read)
                    digest.update(buffer, 0, read)
                    byteCount += read
                }
                target.fd.sync()
            }
        }
        CompletedMotionPhotoCopy(
            assetId = assetId,
            storageKey = motionPhotoTemporaryKey(assetId),
            sha256 = digest.digest().toHex(),
            sizeBytes = byteCount,
        )
    }

    override suspend fun commitMotionPhoto(
        staged: CompletedMotionPhotoCopy,
    ): CompletedMotionPhotoCopy = withContext(Dispatchers.IO) {
        ensureDirectories()
        require(staged.storageKey == motionPhotoTemporaryKey(staged.assetId)) {
            "Temporary Motion Photo key does not match its local asset ID"
        }
        val source = motionPhotoTemporaryFile(staged.assetId)
        val destination = motionPhotoCompletedFile(staged.assetId)
        if (!source.isFile) throw IOException("Temporary Motion Photo copy is unavailable")
        try {
            Files.move(
                source.toPath(),
                destination.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING,
            )
        } catch (e: AtomicMoveNotSupportedException) {
            if (!source.renameTo(destination)) {
                throw IOException("Motion Photo copy could not be published atomically")
            }
        }
        // Keeps the staged hash and size and replaces only the key with the completed one.
        staged.copy(storageKey = motionPhotoCompletedKey(staged.assetId))
    }

    override suspend fun inspectMotionPhoto(
        assetId: LocalAssetId,
    ): MotionPhotoCopyState = withContext(Dispatchers.IO) {
        val completed = motionPhotoCompletedFile(assetId)
        if (completed.isFile) {
            val digest = MessageDigest.getInstance(SHA_256)
            var byteCount = 0L
            FileInputStream(completed).use { source ->
                val buffer = ByteArray(COPY_BUFFER_BYTES)
                while (true) {
                    val read = source.read(buffer)
                    if (read < 0) break
                    digest.update(buffer, 0, read)
                    byteCount += read
                }
            }
            return@withContext MotionPhotoCopyState.Completed(
                CompletedMotionPhotoCopy(
                    assetId = assetId,
                    storageKey = motionPhotoCompletedKey(assetId),
                    sha256 = digest.digest().toHex(),
                    sizeBytes = byteCount,
                ),
            )
        }
        val temporary = motionPhotoTemporaryFile(assetId)
        if (temporary.isFile) {
            MotionPhotoCopyState.Temporary(temporary.length())
        } else {
            MotionPhotoCopyState.Missing
        }
    }

    override suspend fun openMotionPhoto(
        copy: CompletedMotionPhotoCopy,
    ): InputStream? = withContext(Dispatchers.IO) {
        require(copy.storageKey == motionPhotoCompletedKey(copy.assetId)) {
            "Completed Motion Photo key does not match its local asset ID"
        }
        motionPhotoCompletedFile(copy.assetId).takeIf(File::isFile)?.let { FileInputStream(it) }
    }

    /**
     * Removes both the pending and the completed motion photo file. It stops with IOException at
     * the first file that exists but cannot be deleted, leaving the later file untouched.
     */
    override suspend fun discardMotionPhoto(assetId: LocalAssetId) = withContext(Dispatchers.IO) {
        for (file in listOf(
            motionPhotoTemporaryFile(assetId),
            motionPhotoCompletedFile(assetId),
        )) {
            if (file.exists() && !file.delete()) {
                throw IOException("Motion Photo copy could not be removed")
            }
        }
        Unit
    }

    /**
     * Creates each missing directory in turn and throws if one is neither present nor creatable.
     * Only the staging and commit paths call this. Inspect, open and discard only read or delete,
     * so they do not create directories.
     */
    private fun ensureDirectories() {
        if (!temporaryDirectory.isDirectory && !temporaryDirectory.mkdirs()) {
            throw IOException("Temporary private copy directory is unavailable")
        }
        if (!completedDirectory.isDirectory && !completedDirectory.mkdirs()) {
            throw IOException("Completed private copy directory is unavailable")
        }
        if (!motionPhotoTemporaryDirectory.isDirectory && !motionPhotoTemporaryDirectory.mkdirs()) {
            throw IOException("Motion Photo temporary directory is unavailable")
        }
        if (!motionPhotoCompletedDirectory.isDirectory && !motionPhotoCompletedDirectory.mkdirs()) {
            throw IOException("Motion Photo completed directory is unavailable")
        }
    }

    /**
     * File paths and keys are built from the same directory names and suffixes, so a key such as
     * "ready/abc.asset" equals the file's path relative to root.
     */
    private fun temporaryFile(assetId: LocalAssetId) = temporaryDirectory.resolve("${assetId.safeId()}.part")
    private fun completedFile(assetId: LocalAssetId) = completedDirectory.resolve("${assetId.safeId()}.asset")
    private fun temporaryKey(assetId: LocalAssetId) = "$TEMPORARY_DIRECTORY/${assetId.safeId()}.part"
    private fun completedKey(assetId: LocalAssetId) = "$COMPLETED_DIRECTORY/${assetId.safeId()}.asset"
    private fun motionPhotoTemporaryFile(assetId: LocalAssetId) =
        motionPhotoTemporaryDirectory.resolve("${assetId.safeId()}.mp4.part")
    private fun motionPhotoCompletedFile(assetId: LocalAssetId) =
        motionPhotoCompletedDirectory.resolve("${assetId.safeId()}.mp4")
    private fun motionPhotoTemporaryKey(assetId: LocalAssetId) =
        "$MOTION_PHOTO_TEMPORARY_DIRECTORY/${assetId.safeId()}.mp4.part"
    private fun motionPhotoCompletedKey(assetId: LocalAssetId) =
        "$MOTION_PHOTO_COMPLETED_DIRECTORY/${assetId.safeId()}.mp4"

    /**
     * The ID must be 1 to 128 characters drawn from letters, digits, '_' and '-', so it cannot
     * contain '/' or '.' and stays inside its directory. Any other ID throws
     * IllegalArgumentException before a path is built.
     */
    private fun LocalAssetId.safeId(): String {
        require(SAFE_ID.matches(value)) { "Local asset ID is not safe for private storage" }
        return value
    }

    private fun ByteArray.toHex(): String =
        joinToString("") { (it.toInt() and 0xff).toString(16).padStart(2, '0') }

    private companion object {
        const val ROOT_DIRECTORY = "local-assets"
        const val TEMPORARY_DIRECTORY = "pending"
        const val COMPLETED_DIRECTORY = "ready"
        const val MOTION_PHOTO_TEMPORARY_DIRECTORY = "motion-pending"
        const val MOTION_PHOTO_COMPLETED_DIRECTORY = "motion-ready"
        /**
         * 64 KiB per read, shared by every copy and hash loop.
         */
        const val COPY_BUFFER_BYTES = 64 * 1024
        const val SHA_256 = "SHA-256"
        val SAFE_ID = Regex("[A-Za-z0-9_-]{1,128}")
    }
}
