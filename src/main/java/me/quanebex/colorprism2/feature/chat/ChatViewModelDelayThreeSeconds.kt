/*
 * Pauses the calling coroutine for 3000 ms, as a suspend function value.
 */
package me.quanebex.colorprism2.feature.chat

import kotlinx.coroutines.delay

class ChatViewModelDelayThreeSeconds : suspend () -> Unit {
    override suspend operator fun invoke() {
        delay(3000L)
    }
}
