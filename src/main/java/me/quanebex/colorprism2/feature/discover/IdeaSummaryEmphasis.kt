/*
 * Three emphasis choices whose ordinals follow declaration order, HIDDEN first.
 */
package me.quanebex.colorprism2.feature.discover

enum class IdeaSummaryEmphasis {
    HIDDEN,
    SUPPORTING,
    STORY_PITCH,
}
