/*
 * Lists the status values a composer reference can have.
 */
package me.quanebex.colorprism2.feature.chat

enum class ComposerReferenceStatus {
    NONE,
    CHECKING,
    VALID,
    INVALID,
}
