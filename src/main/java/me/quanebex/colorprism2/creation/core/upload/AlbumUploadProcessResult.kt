package me.quanebex.colorprism2.creation.core.upload

/**
 * Outcome of processing album uploads.
 */
enum class AlbumUploadProcessResult {
    SUCCESS,

    WAITING_FOR_INGEST,

    /**
     * Processing is to be attempted again later.
     */
    RETRY,
}
