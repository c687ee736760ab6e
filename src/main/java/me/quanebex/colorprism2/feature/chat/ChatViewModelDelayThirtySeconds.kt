/*
 * Pauses the calling coroutine for 30000 ms, as a suspend function value.
 */
package me.quanebex.colorprism2.feature.chat

import kotlinx.coroutines.delay

class ChatViewModelDelayThirtySeconds : suspend () -> Unit {
    override suspend operator fun invoke() {
        delay(30000L)
    }
}
