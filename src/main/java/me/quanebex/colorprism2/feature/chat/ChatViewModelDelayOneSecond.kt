/*
 * Pauses the calling coroutine for 1000 ms, as a reusable suspend function value.
 */
package me.quanebex.colorprism2.feature.chat

import kotlinx.coroutines.delay

/**
 * Suspends for one second.
 */
class ChatViewModelDelayOneSecond : suspend () -> Unit {
    override suspend operator fun invoke() {
        delay(1000L)
    }
}
