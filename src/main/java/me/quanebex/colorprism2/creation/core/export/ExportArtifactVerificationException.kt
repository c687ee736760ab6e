/*
 * Public IOException subtype carrying only a message, with no cause.
 */
package me.quanebex.colorprism2.creation.core.export

import java.io.IOException

class ExportArtifactVerificationException(message: String) : IOException(message)
