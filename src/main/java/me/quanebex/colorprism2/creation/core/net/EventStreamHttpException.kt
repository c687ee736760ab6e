/*
 * IOException for a failed event-stream request, carrying the HTTP status, an optional request id
 * and an identity-unavailable flag.
 */
package me.quanebex.colorprism2.creation.core.net

import java.io.IOException

public class EventStreamHttpException(
    public val status: Int,
    public val requestId: String?,
    public val identityUnavailable: Boolean,
) : IOException("Event stream request failed with HTTP $status")
