/*
 * Wraps ContentResolver access to export targets given as content URIs: checking readability,
 * inspecting existing content and overwriting it from a stream. Inspection reads the whole target
 * once. It counts bytes and computes a SHA-256 hex digest, and puts these into an
 * ExportTargetSnapshot together with the MIME type and the given publication. Open failures become
 * Missing or Unavailable instead of being thrown.
 */
package me.quanebex.colorprism2.creation.core.export

import android.content.ContentResolver
import android.net.Uri
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest

internal fun String.asContentUriOrNull(): Uri? {
    val uri = Uri.parse(this)
    // Strings with any other scheme yield null rather than a URI.
    return uri.takeIf { it.scheme == ContentResolver.SCHEME_CONTENT }
}

internal fun ContentResolver.canRead(target: Uri): Boolean {
    return try {
        // The descriptor is opened read-only and closed at once; a null descriptor, a missing file
        // or a denied permission all count as unreadable.
        openFileDescriptor(target, "r")?.use { true } ?: false
    } catch (_: FileNotFoundException) {
        false
    } catch (_: SecurityException) {
        false
    }
}

internal fun ContentResolver.inspect(
    target: Uri,
    publication: ExportPublication,
): ExportTargetInspection {
    return try {
        // The stream is read to its end before the snapshot is built; a null stream means
        // Unavailable.
        openInputStream(target)?.use { stream ->
            val identity = stream.readIdentity()
            ExportTargetInspection.Present(
                snapshot = ExportTargetSnapshot(
                    uri = target.toString(),
                    contentLengthBytes = identity.byteCount,
                    sha256 = identity.sha256,
                    publication = publication,
                    mimeType = getType(target),
                ),
            )
        } ?: ExportTargetInspection.Unavailable
    } catch (_: FileNotFoundException) {
        // Only a not-found error maps to Missing; permission and I/O errors map to Unavailable.
        ExportTargetInspection.Missing
    } catch (_: SecurityException) {
        ExportTargetInspection.Unavailable
    } catch (_: IOException) {
        ExportTargetInspection.Unavailable
    }
}

internal fun ContentResolver.overwrite(
    target: Uri,
    source: InputStream,
) {
    // "rwt" truncates the existing content before writing.
    val descriptor = requireNotNull(openFileDescriptor(target, "rwt")) {
        "Unable to open export target for overwrite"
    }
    // The output stream is closed before the descriptor; source is left open for the caller to
    // close.
    descriptor.use { target ->
        FileOutputStream(target.fileDescriptor).use { output ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                // A zero-byte read is skipped and only a negative result ends the loop, so all of
                // source is copied.
                val read = source.read(buffer)
                if (read < 0) {
                    break
                }
                if (read == 0) {
                    continue
                }
                output.write(buffer, 0, read)
            }
            output.flush()
        }
    }
}

/**
 * Example: a 10-byte stream yields byteCount 10 and the digest of those 10 bytes; byteCount is a
 * Long, so sizes past the Int range are still counted.
 */
private fun InputStream.readIdentity(): ContentIdentity {
    val digest = MessageDigest.getInstance("SHA-256")
    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
    var byteCount = 0L
    while (true) {
        val read = read(buffer)
        if (read < 0) {
            break
        }
        if (read == 0) {
            continue
        }
        byteCount += read
        digest.update(buffer, 0, read)
    }
    return ContentIdentity(
        byteCount = byteCount,
        sha256 = digest.hexDigest(),
    )
}

/**
 * Hashes the string's UTF-8 bytes, so the same text always gives the same digest string.
 */
internal fun String.sha256(): String {
    return MessageDigest.getInstance("SHA-256")
        .apply { update(toByteArray(Charsets.UTF_8)) }
        .hexDigest()
}
