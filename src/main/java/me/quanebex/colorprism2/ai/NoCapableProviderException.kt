/*
 * Unchecked error raised when no provider or model meets required capabilities.
 */
package me.quanebex.colorprism2.ai

class NoCapableProviderException(message: String) : RuntimeException(message)
