package me.quanebex.colorprism2.creation.core.export

import java.io.IOException

/** Represents a failed export artifact download operation. */
public class ExportArtifactDownloadException(
    message: String,
    cause: Throwable? = null,
) : IOException(message, cause)
