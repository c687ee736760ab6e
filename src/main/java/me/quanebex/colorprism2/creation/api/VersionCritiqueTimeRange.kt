/*
 * An in/out pair of millisecond values; nothing here enforces their order.
 */
package me.quanebex.colorprism2.creation.api

data class VersionCritiqueTimeRange(
    val inMillis: Long,
    val outMillis: Long,
)
