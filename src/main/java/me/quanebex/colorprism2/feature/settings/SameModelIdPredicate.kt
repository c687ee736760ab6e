/*
 * Matches models by modelId alone, so differences in any other field are ignored.
 */
package me.quanebex.colorprism2.feature.settings

import me.quanebex.colorprism2.ai.provider.Model

internal class SameModelIdPredicate(private val model: Model) : (Model) -> Boolean {
    override fun invoke(it: Model) = it.modelId == model.modelId
}
