/*
 * Three readiness states, from which PreviewQuote derives confirmable (READY) and read-only
 * (UNKNOWN).
 */
package me.quanebex.colorprism2.creation.api

enum class PreviewQuoteReadiness { READY, BLOCKED, UNKNOWN }
