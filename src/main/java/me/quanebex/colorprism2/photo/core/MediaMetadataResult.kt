/*
 * Result of metadata resolution: either resolved metadata or a failure holding a category and an
 * optional diagnostic. Failed has a private constructor, so it is built only through internal
 * factories, and each factory pairs one exception type with its category.
 */
package me.quanebex.colorprism2.photo.core

import android.database.SQLException
import java.io.IOException

sealed interface MediaMetadataResult {
    data class Resolved(
        val metadata: MediaMetadata,
    ) : MediaMetadataResult

    /**
     * A plain class rather than a data class, so two Failed values are equal only when they are
     * the same instance; the diagnostic is internal.
     */
    class Failed private constructor(
        val category: MediaMetadataFailure,
        internal val diagnostic: MediaMetadataFailureDiagnostic?,
    ) : MediaMetadataResult {
        companion object {
            /**
             * This is the only factory without a diagnostic, because no exception is involved.
             */
            internal fun invalidSource(): Failed =
                Failed(MediaMetadataFailure.INVALID_SOURCE, diagnostic = null)

            internal fun accessRevoked(error: SecurityException): Failed =
                Failed(
                    category = MediaMetadataFailure.ACCESS_REVOKED,
                    diagnostic = MediaMetadataFailureDiagnostic.from(error),
                )

            /**
             * SQL and I/O errors share TEMPORARILY_UNAVAILABLE, and only the diagnostic's type
             * name tells them apart.
             */
            internal fun temporarilyUnavailable(error: SQLException): Failed =
                Failed(
                    category = MediaMetadataFailure.TEMPORARILY_UNAVAILABLE,
                    diagnostic = MediaMetadataFailureDiagnostic.from(error),
                )

            internal fun temporarilyUnavailable(error: IOException): Failed =
                Failed(
                    category = MediaMetadataFailure.TEMPORARILY_UNAVAILABLE,
                    diagnostic = MediaMetadataFailureDiagnostic.from(error),
                )

            internal fun sourceUnavailable(
                error: IllegalArgumentException,
            ): Failed = Failed(
                category = MediaMetadataFailure.SOURCE_UNAVAILABLE,
                diagnostic = MediaMetadataFailureDiagnostic.from(error),
            )
        }
    }
}
