/*
 * Validation outcomes that a SceneEditState can carry for an edit.
 */
package me.quanebex.colorprism2.feature.chat

enum class SceneEditValidation {
    INVALID_DURATION,
    STALE_REVISION,
}
