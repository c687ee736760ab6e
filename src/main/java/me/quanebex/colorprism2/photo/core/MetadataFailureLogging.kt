/*
 * Builds a SanitizedMetadataFailureException whose stack trace comes only from the diagnostic's
 * frames, keeping class, method and line while setting the file name to null.
 */
package me.quanebex.colorprism2.photo.core

internal fun MediaMetadataFailureDiagnostic.toSanitizedLogThrowable(): Throwable =
    SanitizedMetadataFailureException().apply {
        stackTrace = stackFrames
            .map { frame ->
                StackTraceElement(
                    frame.className,
                    frame.methodName,
                    null,
                    frame.lineNumber,
                )
            }
            .toTypedArray()
    }
