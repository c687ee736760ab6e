/*
 * Readiness of a critique quote; only READY permits canConfirm.
 */
package me.quanebex.colorprism2.creation.api

enum class VersionCritiqueQuoteReadiness {
    READY,
    BLOCKED,
    UNKNOWN,
}
