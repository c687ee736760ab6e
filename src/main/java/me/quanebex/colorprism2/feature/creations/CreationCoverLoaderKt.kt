/*
 * Builds the key that identifies a cover request from a card's version id, story id and refresh
 * counter.
 */
@file:JvmName("CreationCoverLoaderKt")

package me.quanebex.colorprism2.feature.creations

fun creationCoverRequestKey(card: CreationCardModel, refreshRequest: Int): CreationCoverRequestKey {
    return CreationCoverRequestKey(card.versionId?.value, card.coverStoryId, refreshRequest)
}
