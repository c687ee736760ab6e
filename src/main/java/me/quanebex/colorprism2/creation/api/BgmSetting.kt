/*
 * Holds a music setting as read back, keeping the raw source and loop text beside the parsed
 * enums.
 */
package me.quanebex.colorprism2.creation.api

data class BgmSetting(
    val id: BgmId,
    val source: BgmSource,
    val rawSource: String,
    val licenseRef: String,
    val gainDb: Double,
    val loopMode: BgmLoopMode,
    val rawLoopMode: String,
    val trimInMillis: Long,
    val trimOutMillis: Long,
    val fadeInMillis: Long,
    val fadeOutMillis: Long
) {
    /**
     * True when any check fails; for example, gainDb 13.0, fadeInMillis 6000, or trimOutMillis
     * equal to trimInMillis makes it read-only.
     */
    val isReadOnly: Boolean
        get() = source != BgmSource.LICENSED_CATALOG ||
            loopMode == BgmLoopMode.UNKNOWN ||
            !gainDb.isFinite() ||
            gainDb !in -60.0..12.0 ||
            trimInMillis < 0 ||
            trimOutMillis <= trimInMillis ||
            fadeInMillis !in 0..5000 ||
            fadeOutMillis !in 0..5000
}
