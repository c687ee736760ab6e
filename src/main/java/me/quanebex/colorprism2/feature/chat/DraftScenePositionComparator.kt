/*
 * Orders draft scenes by ascending position using compareValues, so equal positions compare as
 * zero.
 */
package me.quanebex.colorprism2.feature.chat

import me.quanebex.colorprism2.creation.api.DraftScene

class DraftScenePositionComparator : Comparator<DraftScene> {
    override fun compare(first: DraftScene, second: DraftScene): Int =
        compareValues(first.position, second.position)
}
