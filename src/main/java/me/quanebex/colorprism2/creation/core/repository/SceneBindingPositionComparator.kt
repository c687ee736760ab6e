/*
 * Orders scene bindings by position alone, so bindings sharing a position compare as equal.
 */
package me.quanebex.colorprism2.creation.core.repository

import me.quanebex.colorprism2.creation.api.SceneBinding

class SceneBindingPositionComparator : Comparator<SceneBinding> {
  override fun compare(left: SceneBinding, right: SceneBinding): Int = compareValues(left.position, right.position)
}
