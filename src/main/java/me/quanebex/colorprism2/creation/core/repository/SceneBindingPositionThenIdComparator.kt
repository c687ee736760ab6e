/*
 * Wraps another scene-binding comparator and only when it returns zero falls back to comparing id
 * values, so bindings at the same position get a fixed order.
 */
package me.quanebex.colorprism2.creation.core.repository

import me.quanebex.colorprism2.creation.api.SceneBinding

class SceneBindingPositionThenIdComparator(
  private val baseComparator: Comparator<SceneBinding>,
) : Comparator<SceneBinding> {
  override fun compare(left: SceneBinding, right: SceneBinding): Int {
    val positionComparison = baseComparator.compare(left, right)
    if (positionComparison != 0) return positionComparison
    return compareValues(left.id.value, right.id.value)
  }
}
