/*
 * Entry actions for the creations screen; creationEntryActions decides which ones appear.
 */
package me.quanebex.colorprism2.feature.creations

enum class CreationEntryAction {
    CHOOSE_ASSETS,
    USE_TEMPLATE,
}
