/*
 * Lists the stages a template save moves through, from idle to saved or failed.
 */
package me.quanebex.colorprism2.feature.chat

enum class TemplateSavePhase {
    IDLE,
    SAVING,
    SAVED,
    FAILED,
}
