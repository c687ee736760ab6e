/*
 * Generation modes for a scene: none, reference image or image-to-video, plus UNKNOWN.
 */
package me.quanebex.colorprism2.creation.api

enum class SceneGenerationMode {
    NONE,
    REFERENCE_IMAGE,
    IMAGE_TO_VIDEO,
    UNKNOWN,
}
