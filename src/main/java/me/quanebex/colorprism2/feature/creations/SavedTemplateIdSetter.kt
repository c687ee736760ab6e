package me.quanebex.colorprism2.feature.creations

import androidx.compose.runtime.MutableState
import me.quanebex.colorprism2.creation.api.TemplateId

/**
 * Stores the selected template's id in the saved-template-id state.
 */
internal class SavedTemplateIdSetter(
    private val savedTemplateId: MutableState<String>,
) : (TemplateId) -> Unit {
    override fun invoke(id: TemplateId) {
        // Only the raw string is stored, since the state holds String, not TemplateId.
        savedTemplateId.value = id.value
    }
}
