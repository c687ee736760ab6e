package me.quanebex.colorprism2.feature.chat

/** Upper bounds for storyboard scenes, draft operations and attached assets. */
object StoryboardLimits {
    const val MAX_SCENES = 20
    /**
     * Caps how many scenes one bulk selection may take.
     */
    const val MAX_DRAFT_OPERATIONS = 20
    const val MAX_ASSETS_PER_SCENE = 5
    const val MAX_COMPOSER_ASSETS = 9
}
