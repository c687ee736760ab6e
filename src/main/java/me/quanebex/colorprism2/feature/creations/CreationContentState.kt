package me.quanebex.colorprism2.feature.creations

/**
 * What the creations screen shows below its entry actions.
 */
enum class CreationContentState {
    CONTENT,
    LOADING,
    ERROR,
    EMPTY,
}
