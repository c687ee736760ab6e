/*
 * Adapts ModelProfileEditor to the Android UI layer. load, save and test run as coroutines in
 * viewModelScope, so they are cancelled when the ViewModel is cleared, while edit is forwarded at
 * once. Its state is the editor's own flow, and construction immediately starts loading the
 * DIRECTOR role.
 */
package me.quanebex.colorprism2.feature.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import me.quanebex.colorprism2.creation.api.ModelProfileRepository
import me.quanebex.colorprism2.creation.api.ModelProfileRole

class ModelProfileViewModel(repository: ModelProfileRepository) : ViewModel() {
    private val editor = ModelProfileEditor(repository)
    val state: StateFlow<ModelProfileEditorState> = editor.state

    init {
        load(ModelProfileRole.DIRECTOR)
    }

    fun load(role: ModelProfileRole) {
        viewModelScope.launch {
            editor.load(role)
        }
    }

    fun edit(form: ModelProfileForm) {
        editor.edit(form)
    }

    fun save() {
        viewModelScope.launch {
            editor.save()
        }
    }

    fun test() {
        viewModelScope.launch {
            editor.test()
        }
    }
}
