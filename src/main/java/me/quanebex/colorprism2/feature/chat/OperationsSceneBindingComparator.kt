/*
 * Orders SceneBinding values by ascending position, the same comparison as
 * SceneBindingPositionComparator.
 */
package me.quanebex.colorprism2.feature.chat

import me.quanebex.colorprism2.creation.api.SceneBinding

class OperationsSceneBindingComparator : Comparator<SceneBinding> {
    override fun compare(first: SceneBinding, second: SceneBinding): Int =
        compareValues(first.position, second.position)
}
