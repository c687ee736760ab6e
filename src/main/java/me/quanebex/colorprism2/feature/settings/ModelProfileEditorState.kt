/*
 * Holds one snapshot of the model-profile settings screen: the role being edited, its loaded
 * profile, the form draft, a busy flag and an optional message.
 */
package me.quanebex.colorprism2.feature.settings

import me.quanebex.colorprism2.creation.api.ModelProfile
import me.quanebex.colorprism2.creation.api.ModelProfileRole

data class ModelProfileEditorState(
    val role: ModelProfileRole = ModelProfileRole.DIRECTOR,
    val profile: ModelProfile? = null,
    val form: ModelProfileForm = ModelProfileForm(),
    val busy: Boolean = false,
    val message: String? = null,
)
