/*
 * Orders draft scenes by position alone, so scenes sharing a position compare as equal.
 */
package me.quanebex.colorprism2.creation.core.repository

import me.quanebex.colorprism2.creation.api.DraftScene

class DraftScenePositionComparator : Comparator<DraftScene> {
  override fun compare(left: DraftScene, right: DraftScene): Int = compareValues(left.position, right.position)
}
