package me.quanebex.colorprism2.creation.api

/**
 * 草稿修改是结构化协议命令,而不是富文本编辑。
 * 命令可以表达带目标状态的创作意图。
 */
sealed interface DraftOperation {
    data class InsertScene(
        val position: Int,
        val title: String,
        val description: String,
        val narration: String,
        val targetDurationMillis: Long,
    ) : DraftOperation

    data class DeleteScene(val sceneId: SceneId) : DraftOperation

    data class MoveScene(
        val sceneId: SceneId,
        val targetPosition: Int,
    ) : DraftOperation

    data class UpdateSceneText(
        val sceneId: SceneId,
        val field: SceneTextField,
        val value: String,
    ) : DraftOperation

    data class SetSceneDuration(
        val sceneId: SceneId,
        val targetDurationMillis: Long,
    ) : DraftOperation

    /**
     * Source and generation modes are set together, so their pairing is checked as one unit.
     */
    data class SetSceneMode(
        val sceneId: SceneId,
        val sourceMode: SceneSourceMode,
        val generationMode: SceneGenerationMode,
        val providerInputMode: SceneProviderInputMode? = null,
    ) : DraftOperation {
        /**
         * All three checks run in the constructor, so copy() is validated too and an invalid
         * SetSceneMode can never be built; each failed check throws IllegalArgumentException.
         */
        init {
            require(isSupportedSceneMode(sourceMode, generationMode)) { "Unsupported scene mode pair" }
            // A non-null provider input mode is only allowed with IMAGE_TO_VIDEO; for example, any
            // other generation mode with a non-null value fails here.
            require(generationMode == SceneGenerationMode.IMAGE_TO_VIDEO || providerInputMode == null) {
                "Non-video scene cannot set provider input mode"
            }
            // Null passes this check, so an image-to-video scene may leave the input mode unset,
            // but UNKNOWN is never accepted.
            require(providerInputMode != SceneProviderInputMode.UNKNOWN) {
                "Unknown provider input mode cannot be written"
            }
        }
    }

    data class SetOutputSettings(val settings: OutputSettingsRequest) : DraftOperation

    data class ReorderBindings(
        val sceneId: SceneId,
        val bindingIds: List<SceneBindingId>,
    ) : DraftOperation

    data class RemoveBinding(val bindingId: SceneBindingId) : DraftOperation

    /**
     * Both source bounds default to null, so a binding can be added without them.
     */
    data class AddBinding(
        val sceneId: SceneId,
        val assetId: ProjectAssetId,
        val role: SceneBindingRole,
        val sourceInMillis: Long? = null,
        val sourceOutMillis: Long? = null,
    ) : DraftOperation
}
