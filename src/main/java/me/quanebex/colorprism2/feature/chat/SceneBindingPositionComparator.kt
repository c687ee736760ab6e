/*
 * Sorts SceneBinding values by ascending position and returns zero for ties, so stable sorts keep
 * their order.
 */
package me.quanebex.colorprism2.feature.chat

import me.quanebex.colorprism2.creation.api.SceneBinding

class SceneBindingPositionComparator : Comparator<SceneBinding> {
    override fun compare(first: SceneBinding, second: SceneBinding): Int =
        compareValues(first.position, second.position)
}
