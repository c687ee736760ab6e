package me.quanebex.colorprism2.feature.chat

import me.quanebex.colorprism2.creation.api.ProjectAssetId

// Item key for a row in the ordered list of selected scene assets.
private object SceneAssetOrderKey : (Int, ProjectAssetId) -> String {
    /**
     * The index is ignored, so a row keeps its key when moved; ids must be unique.
     */
    override fun invoke(index: Int, id: ProjectAssetId): String =
        "order-${id.value}"
}
