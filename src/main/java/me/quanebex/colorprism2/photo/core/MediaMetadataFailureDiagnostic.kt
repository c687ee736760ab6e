/*
 * Builds a failure diagnostic that keeps an exception's base type name and the app's own stack
 * frames, but never its message. The four public from overloads accept only security, SQL, I/O and
 * illegal-argument errors, and each passes its error to one private builder. The frames come from
 * where the diagnostic is created, not from the exception's own trace.
 */
package me.quanebex.colorprism2.photo.core

import android.database.SQLException
import java.io.IOException

internal class MediaMetadataFailureDiagnostic private constructor(
    val exceptionType: String,
    val stackFrames: List<SanitizedStackFrame>,
) {
    companion object {
        private const val TRUSTED_STACK_PREFIX = "me.quanebex.colorprism2."
        /**
         * Caps how many frames are kept; the cap applies after filtering, so up to 20 app frames
         * survive.
         */
        private const val MAX_STACK_FRAMES = 20

        fun from(error: SecurityException): MediaMetadataFailureDiagnostic = fromApproved(error)

        fun from(error: SQLException): MediaMetadataFailureDiagnostic = fromApproved(error)

        fun from(error: IOException): MediaMetadataFailureDiagnostic = fromApproved(error)

        fun from(
            error: IllegalArgumentException,
        ): MediaMetadataFailureDiagnostic = fromApproved(error)

        /**
         * Only the public overloads call this, so the error always matches one of the four
         * branches below.
         */
        private fun fromApproved(error: Throwable): MediaMetadataFailureDiagnostic {
            // Reports the matched base class, not the runtime class, so a FileNotFoundException is
            // recorded as java.io.IOException.
            val exceptionType = when (error) {
                is SecurityException -> SecurityException::class.java.name
                is SQLException -> SQLException::class.java.name
                is IOException -> IOException::class.java.name
                is IllegalArgumentException -> IllegalArgumentException::class.java.name
                else -> error(
                    "Unsupported metadata failure type",
                )
            }
            // Records the current call site, keeping only the app's own frames.
            val frames = Throwable().stackTrace
                .asSequence()
                .filter { it.className.startsWith(TRUSTED_STACK_PREFIX) }
                .take(MAX_STACK_FRAMES)
                .map { frame ->
                    SanitizedStackFrame(
                        className = frame.className,
                        methodName = frame.methodName,
                        lineNumber = frame.lineNumber,
                    )
                }
                .toList()
            return MediaMetadataFailureDiagnostic(
                exceptionType = exceptionType,
                stackFrames = frames.ifEmpty {
                    // If no frame starts with the prefix, one placeholder frame with line -1 is
                    // used, so stackFrames is never empty.
                    listOf(
                        SanitizedStackFrame(
                            className = "me.quanebex.colorprism2.MetadataFailureDiagnostic",
                            methodName = "capture",
                            lineNumber = -1,
                        ),
                    )
                },
            )
        }
    }
}
