/*
 * Data-class equality means that bumping refreshRequest makes otherwise identical requests compare
 * unequal.
 */
package me.quanebex.colorprism2.feature.creations

data class CreationCoverRequestKey(
    val versionId: String?,
    val storyId: String?,
    val refreshRequest: Int,
)
