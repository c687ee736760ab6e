/*
 * Supplies the current time as a Long through a single-method interface that callers can
 * substitute.
 */
package me.quanebex.colorprism2.creation.core.upload

fun interface ProjectAssetUploadClock {
    fun now(): Long
}
