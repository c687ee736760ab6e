package me.quanebex.colorprism2.creation.core.net

import kotlinx.coroutines.flow.Flow

/** Streams Server-Sent Events from an authenticated relative path. */
interface AuthenticatedEventStreamTransport {
    /**
     * A null lastEventId starts the stream without the SSE resume position.
     */
    fun stream(relativePath: String, lastEventId: String?): Flow<ServerSentEvent>
}
