/*
 * Lists the actions a job may offer; CreationJob checks for CANCEL in canCancel.
 */
package me.quanebex.colorprism2.creation.api

enum class CreationJobAction {
    CANCEL,
    RESUME,
    RECOVERY_QUOTE,
    RETRY,
    VIEW_RESULT,
    UNKNOWN
}
