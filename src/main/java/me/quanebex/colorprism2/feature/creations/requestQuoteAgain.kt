package me.quanebex.colorprism2.feature.creations

/**
 * Calls the holder's requestQuote directly and returns its result after the suspension ends.
 */
internal suspend fun VersionCritiqueStateHolder.requestQuoteAgain() = requestQuote()
