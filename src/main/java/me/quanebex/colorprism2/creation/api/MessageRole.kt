/*
 * Names who a message comes from: user, assistant, system, or UNKNOWN.
 */
package me.quanebex.colorprism2.creation.api

enum class MessageRole {
    USER,
    ASSISTANT,
    SYSTEM,
    UNKNOWN,
}
