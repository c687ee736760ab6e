/*
 * Removes a model from a provider draft by building a new model list and passing an updated copy
 * of the draft to the callback.
 */
package me.quanebex.colorprism2.feature.settings

import me.quanebex.colorprism2.ai.provider.Model
import me.quanebex.colorprism2.ai.provider.ProviderSetting

internal class RemoveModelAction(
    private val onDraftChange: (ProviderSetting) -> Unit,
    private val draft: ProviderSetting,
    private val model: Model,
) : () -> Unit {
    override fun invoke() {
        // Works on a mutable copy, so draft.models itself stays unchanged.
        val list = draft.models.toMutableList()
        // Drops every entry that shares the model's id, so all duplicates by id go.
        list.removeAll(SameModelIdPredicate(model))
        onDraftChange(draft.copyWith(models = list))
    }
}
