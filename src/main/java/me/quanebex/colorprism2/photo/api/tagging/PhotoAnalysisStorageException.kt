/*
 * IOException with the fixed message photo_analysis_storage_unavailable that wraps the underlying
 * cause.
 */
package me.quanebex.colorprism2.photo.api.tagging

import java.io.IOException

class PhotoAnalysisStorageException(cause: Throwable) : IOException("photo_analysis_storage_unavailable", cause)
