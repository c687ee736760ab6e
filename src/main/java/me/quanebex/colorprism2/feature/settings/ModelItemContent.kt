/*
 * Renders one row of a lazy list of models. It finds the model at the index, builds remembered
 * edit and remove callbacks, and passes them to ModelRow. Edit writes the model into the shared
 * editingModel state. Remove sends onDraftChange a copy of the draft without that model.
 */
package me.quanebex.colorprism2.feature.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import me.quanebex.colorprism2.ai.provider.Model
import me.quanebex.colorprism2.ai.provider.ProviderSetting

class ModelItemContent(
    private val items: List<Model>,
    private val onDraftChange: (ProviderSetting) -> Unit,
    private val draft: ProviderSetting,
    private val editingModel: MutableState<Model?>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val model = items[index]
        val onEdit = remember(model) { SetEditingModelAction(model, editingModel) }
        // Keyed on the callback, draft and model, so a new draft rebuilds the action and it never
        // removes from a stale draft.
        val onRemove =
            remember(
                onDraftChange,
                draft,
                model,
            ) {
                RemoveModelAction(onDraftChange, draft, model)
            }
        ModelRow(
            model = model,
            onEdit = onEdit,
            onRemove = onRemove,
        )
    }
}
