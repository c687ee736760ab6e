package me.quanebex.colorprism2.feature.creations

/**
 * Calls the holder's requestQuote exactly as requestQuoteAgain does and returns its result.
 */
internal suspend fun VersionCritiqueStateHolder.requestQuoteOnce() = requestQuote()
