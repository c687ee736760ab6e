/*
 * Source in and out points in milliseconds; either may be null.
 */
package me.quanebex.colorprism2.feature.chat

data class SceneSourceRangeInput(
    val sourceInMillis: Long?,
    val sourceOutMillis: Long?,
)
