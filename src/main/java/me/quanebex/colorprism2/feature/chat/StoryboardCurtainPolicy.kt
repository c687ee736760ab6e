/*
 * Pure functions for a pull-down storyboard panel whose openness is a fraction from COLLAPSED (0)
 * to EXPANDED (1), plus checks that gate scene edits against StoryboardLimits. maxPanelHeightPx
 * turns the layout sizes into a pixel cap. Callers should pass that same cap to panelHeightPx,
 * drag and isContentVisible so that fractions and pixels agree. Drags, taps and keys each produce
 * a new fraction, and settle snaps a released drag to either end.
 */
package me.quanebex.colorprism2.feature.chat

import kotlin.math.roundToInt

object StoryboardCurtainPolicy {
    const val COLLAPSED = 0f
    const val EXPANDED = 1f

    fun maxPanelHeightPx(
        containerHeightPx: Int,
        composerHeightPx: Int,
        handleHeightPx: Int
    ): Int {
        // A non-positive container yields 0, which makes drag return COLLAPSED and
        // isContentVisible return false.
        if (containerHeightPx <= 0) return 0
        // The panel takes at most two thirds of the container and never covers the composer and handle.
        val twoThirds = containerHeightPx * 2 / 3
        val conversationFloor = containerHeightPx - composerHeightPx - handleHeightPx
        // Example: container 900, composer 200, handle 40 gives twoThirds 600 and floor 660, so
        // 600; with composer 400 the floor is 460, so 460.
        return minOf(twoThirds, conversationFloor).coerceAtLeast(0)
    }

    /**
     * Expansion is clamped before scaling, so any input maps into 0..max; e.g. 0.5 * 601 = 300.5
     * rounds to 301.
     */
    fun panelHeightPx(expansion: Float, maxPanelHeightPx: Int): Int =
        (expansion.coerceIn(COLLAPSED, EXPANDED) * maxPanelHeightPx)
            .roundToInt()
            .coerceIn(0, maxPanelHeightPx.coerceAtLeast(0))

    fun drag(currentExpansion: Float, deltaPx: Float, maxPanelHeightPx: Int): Float {
        if (maxPanelHeightPx <= 0) return COLLAPSED
        // The pixel delta is normalised by the cap, e.g. 0.2 + 120 / 600 = 0.4; positive deltas
        // open the panel.
        return (currentExpansion + deltaPx / maxPanelHeightPx).coerceIn(COLLAPSED, EXPANDED)
    }

    /**
     * Exactly halfway opens the panel.
     */
    fun settle(expansion: Float): Float = if (expansion >= 0.5f) EXPANDED else COLLAPSED

    /**
     * A partly open panel counts as open, so a toggle closes it.
     */
    fun toggle(expansion: Float): Float = if (expansion > COLLAPSED) COLLAPSED else EXPANDED

    fun onKey(expansion: Float, key: StoryboardCurtainKey): Float = when (key) {
        StoryboardCurtainKey.ARROW_DOWN -> EXPANDED
        StoryboardCurtainKey.ARROW_UP, StoryboardCurtainKey.ESCAPE -> COLLAPSED
        StoryboardCurtainKey.OTHER -> expansion
    }

    fun isContentVisible(expansion: Float, maxPanelHeightPx: Int): Boolean =
        expansion > COLLAPSED && maxPanelHeightPx > 0

    /**
     * Adding needs room below MAX_SCENES, while canEditDraft still allows a draft at exactly the
     * limit.
     */
    fun canAddScene(sceneCount: Int): Boolean = sceneCount < StoryboardLimits.MAX_SCENES

    fun canEditDraft(sceneCount: Int): Boolean = sceneCount <= StoryboardLimits.MAX_SCENES

    /**
     * At least one scene must stay unselected, so selecting all 3 of 3 returns false.
     */
    fun canDeleteSelection(selectedCount: Int, totalSceneCount: Int): Boolean =
        selectedCount in 1..StoryboardLimits.MAX_SCENES && selectedCount < totalSceneCount

    /**
     * Deselecting is always allowed; a new selection needs fewer than MAX_ASSETS_PER_SCENE already
     * chosen.
     */
    fun canToggleSceneAsset(selected: Boolean, selectedCount: Int): Boolean =
        selected || selectedCount < StoryboardLimits.MAX_ASSETS_PER_SCENE

    /**
     * Deselecting works even when read-only. Adding needs room under both limits and must leave
     * one scene out, e.g. total 5 allows selecting a fourth (3 < 4) but not a fifth.
     */
    fun canToggleBulkScene(
        selected: Boolean,
        selectedCount: Int,
        totalSceneCount: Int,
        readOnly: Boolean
    ): Boolean = selected || (
        !readOnly &&
            selectedCount < StoryboardLimits.MAX_DRAFT_OPERATIONS &&
            selectedCount < totalSceneCount - 1
        )
}
