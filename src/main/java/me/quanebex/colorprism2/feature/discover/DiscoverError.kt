/*
 * Lists discover failure kinds, two field-free objects and three data classes, plus companion
 * factories that build each kind.
 */
package me.quanebex.colorprism2.feature.discover

sealed interface DiscoverError {
    data object Offline : DiscoverError
    data object Authentication : DiscoverError
    /**
     * Rejected and Conflict carry identical fields, so only their type tells them apart; requestId
     * and userAction may be null.
     */
    data class Rejected(
        val code: String,
        val requestId: String?,
        val userAction: String?,
    ) : DiscoverError

    data class Conflict(
        val code: String,
        val requestId: String?,
        val userAction: String?,
    ) : DiscoverError

    data class Unknown(val requestId: String?) : DiscoverError

    /**
     * The constants are typed DiscoverError, so values taken from them infer the interface, not
     * the object type.
     */
    companion object {
        val OFFLINE: DiscoverError = Offline
        val AUTHENTICATION: DiscoverError = Authentication

        fun rejected(
            code: String,
            requestId: String?,
            userAction: String?,
        ) = Rejected(code, requestId, userAction)

        fun conflict(
            code: String,
            requestId: String?,
            userAction: String?,
        ) = Conflict(code, requestId, userAction)

        fun unknown(requestId: String?) = Unknown(requestId)
    }
}
