/*
 * Pairs a LightDropPose with a working flag for photo progress display.
 */
package me.quanebex.colorprism2.feature.photo

import me.quanebex.colorprism2.ui.component.LightDropPose

internal data class PhotoProgressStyle(
    val pose: LightDropPose,
    val working: Boolean,
)
