/*
 * Pauses the calling coroutine for 2000 ms, as a suspend function value.
 */
package me.quanebex.colorprism2.feature.chat

import kotlinx.coroutines.delay

class ChatViewModelDelayTwoSeconds : suspend () -> Unit {
    override suspend operator fun invoke() {
        delay(2000L)
    }
}
