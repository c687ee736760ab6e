/*
 * Pieces of a streamed AI reply: a text delta, a part, a final usage report, or an error.
 */
package me.quanebex.colorprism2.ai

sealed interface AIChunk {
    data class Delta(val text: String) : AIChunk
    data class Part(val part: AIPart) : AIChunk
    data class Done(val usage: Usage) : AIChunk
    data class Error(val cause: Throwable, val message: String? = cause.message) : AIChunk
}
