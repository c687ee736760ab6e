package me.quanebex.colorprism2.creation.core.upload

/** Provides the current timestamp. */
fun interface AlbumUploadClock {
    /**
     * Returns a Long timestamp. Taking it through this interface lets callers supply a fixed time.
     */
    fun now(): Long
}
