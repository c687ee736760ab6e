/*
 * Wraps another draft-scene comparator and only when it returns zero falls back to comparing id
 * values, so scenes at one position get a fixed order.
 */
package me.quanebex.colorprism2.creation.core.repository

import me.quanebex.colorprism2.creation.api.DraftScene

class DraftScenePositionThenIdComparator(
  private val baseComparator: Comparator<DraftScene>,
) : Comparator<DraftScene> {
  override fun compare(left: DraftScene, right: DraftScene): Int {
    val positionComparison = baseComparator.compare(left, right)
    if (positionComparison != 0) return positionComparison
    return compareValues(left.id.value, right.id.value)
  }
}
