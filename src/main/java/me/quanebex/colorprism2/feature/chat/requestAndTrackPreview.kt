/*
 * Requests a preview for the scene at the draft's revision, then tracks the scene whatever the
 * request returned.
 */
package me.quanebex.colorprism2.feature.chat

import me.quanebex.colorprism2.creation.api.DraftRevision
import me.quanebex.colorprism2.creation.api.DraftScene

internal suspend fun requestAndTrackPreview(
  holder: PreviewStateHolder,
  scene: DraftScene,
  draft: DraftRevision,
) {
  holder.request(scene, draft.revision)
  holder.track(scene.id.value)
}
