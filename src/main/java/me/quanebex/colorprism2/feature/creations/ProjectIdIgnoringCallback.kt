/*
 * Gives a ProjectId callback that accepts any id and does nothing with it.
 */
package me.quanebex.colorprism2.feature.creations

import me.quanebex.colorprism2.creation.api.ProjectId

internal object ProjectIdIgnoringCallback : (ProjectId) -> Unit {
    override fun invoke(it: ProjectId) = Unit
}
