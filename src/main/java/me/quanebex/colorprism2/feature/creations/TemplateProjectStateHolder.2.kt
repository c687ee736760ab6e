package me.quanebex.colorprism2.feature.creations

import me.quanebex.colorprism2.creation.api.CreationFailure

/**
 * Only Offline and Unknown failures count as retryable; everything else returns false.
 */
internal fun CreationFailure.isDirectlyRetryable(): Boolean =
    this == CreationFailure.Offline || this is CreationFailure.Unknown
