package me.quanebex.colorprism2.feature.creations

/**
 * Delegates straight to requestQuote; it differs from requestQuoteAgain only by name.
 */
private suspend fun VersionCritiqueStateHolder.requestQuoteOnce() = requestQuote()
