/*
 * Opens the template photo screen while saving the in-progress template draft on the caller's back
 * stack entry. The screen route comes from templatePhotoTarget, and the saved keys let the draft
 * be rebuilt when the user comes back.
 */
package me.quanebex.colorprism2.ui

import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import me.quanebex.colorprism2.creation.api.TemplateId
import me.quanebex.colorprism2.ui.nav.NavRoute
import me.quanebex.colorprism2.ui.nav.templatePhotoTarget

internal class NavToTemplatePhoto(
    private val entry: NavBackStackEntry,
    private val nav: NavHostController,
) : (TemplateId, String?, Long?, String?, Set<Int>) -> Unit {
    override fun invoke(
        templateId: TemplateId,
        creationSessionId: String?,
        creationSessionVersion: Long?,
        selectionId: String?,
        removed: Set<Int>,
    ) {
        val templateIdValue = templateId.value
        val target = templatePhotoTarget(
            templateId = templateIdValue,
            selectionId = selectionId,
        ) ?: return
        // Keep the draft state on this entry so it survives the trip to the photo screen
        entry.savedStateHandle["templateDraft.templateId"] = templateIdValue
        entry.savedStateHandle["templateDraft.creationSessionId"] = creationSessionId
        entry.savedStateHandle["templateDraft.creationSessionVersion"] = creationSessionVersion
        entry.savedStateHandle["templateDraft.selectionId"] = selectionId
        // SavedStateHandle can hold an IntArray but not a Set, and sorting fixes the order, so {3,
        // 1} is stored as [1, 3].
        entry.savedStateHandle["templateDraft.removedRequirementIndexes"] =
            removed.sorted().toIntArray()
        // The route uses the ids from the resolved target, not the raw arguments.
        nav.navigate(
            NavRoute.TemplatePhoto(
                templateId = target.templateId,
                selectionId = target.selectionId,
            ).route
        ) {
            launchSingleTop = true
        }
    }
}
