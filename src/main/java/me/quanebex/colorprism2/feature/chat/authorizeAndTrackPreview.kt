/*
 * Requests a preview for the scene at the draft's revision and tracks the scene only when
 * authorizeAndRequest returns true.
 */
package me.quanebex.colorprism2.feature.chat

import me.quanebex.colorprism2.creation.api.DraftRevision
import me.quanebex.colorprism2.creation.api.DraftScene

internal suspend fun authorizeAndTrackPreview(
  holder: PreviewStateHolder,
  scene: DraftScene,
  draft: DraftRevision,
) {
  if (holder.authorizeAndRequest(scene, draft.revision)) holder.track(scene.id.value)
}
