/*
 * Groups bounds on project assets, scenes, media size and duration, story length, message length
 * and video jobs, plus the allowed MIME types. It stores these values and checks none of them
 * itself.
 */
package me.quanebex.colorprism2.creation.api

data class CapabilityLimits(
    val maxProjectAssets: Long,
    val maxSceneBindings: Long,
    val minScenes: Long,
    val maxScenes: Long,
    val maxImageBytes: Long,
    val maxVideoBytes: Long,
    val maxVideoDurationMs: Long,
    val maxProjectSourceBytes: Long,
    val minStoryDurationMs: Long,
    val maxStoryDurationMs: Long,
    val maxMessageChars: Long,
    val maxActiveVideoJobsPerOwner: Long,
    val maxActiveVideoJobsPerProject: Long,
    val dailyProviderCreateLimit: Long,
    val allowedMimeTypes: List<String>,
)
