/*
 * Holds one draft scene as immutable data. Each parsed mode enum sits beside the raw string it
 * came from. It also carries optional provider input, candidate selections, director intent and
 * user-locked field names. Read-only status is computed from these fields, not stored.
 */
package me.quanebex.colorprism2.creation.api

public data class DraftScene(
  public val id: SceneId,
  public val position: Int,
  public val title: String,
  public val description: String,
  public val narration: String,
  public val targetDurationMillis: Long,
  public val sourceMode: SceneSourceMode,
  public val rawSourceMode: String,
  public val generationMode: SceneGenerationMode,
  public val rawGenerationMode: String,
  public val bindings: List<SceneBinding>,
  public val providerInputMode: SceneProviderInputMode? = null,
  public val rawProviderInputMode: String? = null,
  public val motionPrompt: String? = null,
  public val previewAdoptionId: String? = null,
  public val selectedStillCandidateId: String? = null,
  public val selectedClipCandidateId: String? = null,
  public val directorIntent: DirectorIntent? = null,
  public val userLockedFields: Set<String> = emptySet(),
) {
  /**
   * True when isSupportedSceneMode rejects the source and generation pair, or when
   * providerInputMode is UNKNOWN. A null providerInputMode alone leaves the scene editable.
   */
  public val isReadOnly: Boolean
    get() = !isSupportedSceneMode(sourceMode, generationMode) ||
      providerInputMode == SceneProviderInputMode.UNKNOWN
}
