/*
 * Lists shot scales from extreme wide down to insert, plus UNKNOWN, each paired with its lowercase
 * wire string.
 */
package me.quanebex.colorprism2.creation.api

enum class DirectorShotScale(val wireValue: String) {
    EXTREME_WIDE("extreme_wide"),
    WIDE("wide"),
    MEDIUM_WIDE("medium_wide"),
    MEDIUM("medium"),
    MEDIUM_CLOSE("medium_close"),
    CLOSE("close"),
    EXTREME_CLOSE("extreme_close"),
    INSERT("insert"),
    UNKNOWN("unknown"),
}
