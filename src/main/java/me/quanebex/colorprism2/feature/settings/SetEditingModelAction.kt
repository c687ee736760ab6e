/*
 * Marks a model as being edited by writing it into shared mutable state, which makes Compose
 * readers of that state recompose.
 */
package me.quanebex.colorprism2.feature.settings

import androidx.compose.runtime.MutableState
import me.quanebex.colorprism2.ai.provider.Model

internal class SetEditingModelAction(
    private val model: Model,
    private val editingModel: MutableState<Model?>,
) : () -> Unit {
    override fun invoke() {
        editingModel.value = model
    }
}
