package me.quanebex.colorprism2.ui.nav

import me.quanebex.colorprism2.creation.api.TemplateId
import me.quanebex.colorprism2.photo.api.PhotoSelectionId

/** The ids of a TemplatePhoto route, checked before the draft is kept. */
internal data class TemplatePhotoTarget(
    val templateId: TemplateId,
    val selectionId: PhotoSelectionId?,
)

/**
 * Null when either id could not stand in the route, so the caller navigates nowhere.
 */
internal fun templatePhotoTarget(templateId: String, selectionId: String?): TemplatePhotoTarget? {
    if (!templateId.isValidRouteSegment()) return null
    if (selectionId != null && !selectionId.isValidRouteSegment()) return null
    return TemplatePhotoTarget(TemplateId(templateId), selectionId?.let(::PhotoSelectionId))
}
