/*
 * Token plus generation, passed back to refreshAfter and markRevoked as the rejected session.
 */
package me.quanebex.colorprism2.creation.core.net

data class AccessSession(
    val accessToken: String,
    val generation: Long,
)
