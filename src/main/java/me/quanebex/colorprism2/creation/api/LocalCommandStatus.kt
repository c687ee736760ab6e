/*
 * Lists the states a locally tracked command can be in.
 */
package me.quanebex.colorprism2.creation.api

enum class LocalCommandStatus {
    QUEUED,
    IN_FLIGHT,
    WAITING_RETRY,
    PAUSED_IDENTITY,
    NEEDS_USER_ACTION,
    COMPLETED,
    FAILED,
}
