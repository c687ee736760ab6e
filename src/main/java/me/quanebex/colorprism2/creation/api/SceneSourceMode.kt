/*
 * Source modes for a scene: keep original, generation reference, or UNKNOWN.
 */
package me.quanebex.colorprism2.creation.api

enum class SceneSourceMode {
    KEEP_ORIGINAL,
    GENERATION_REFERENCE,
    UNKNOWN,
}
