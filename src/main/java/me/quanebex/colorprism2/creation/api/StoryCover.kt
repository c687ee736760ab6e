/*
 * Cover choices for a story; primaryCardId is the fallback cover when the story sets no
 * coverCardId.
 */
package me.quanebex.colorprism2.creation.api

data class StoryCover(
    val primaryCardId: String?,
    val portraitCardId: String?,
    val landscapeCardId: String?,
    val candidateCardIds: List<String>,
    val selectorVersion: String?,
    val sourceFingerprint: String?
)
