/*
 * Three delivery states for an OptimisticChatMessage: sending, sent or failed.
 */
package me.quanebex.colorprism2.feature.chat

enum class OptimisticDelivery {
    SENDING,
    SENT,
    FAILED,
}
