/*
 * Module-internal IOException subtype carrying a message and an optional cause.
 */
package me.quanebex.colorprism2.creation.core.export

import java.io.IOException

internal class ExportArtifactStorageException(
    message: String,
    cause: Throwable? = null,
) : IOException(message, cause)
