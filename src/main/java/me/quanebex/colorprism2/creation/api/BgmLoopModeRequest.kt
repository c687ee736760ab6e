/*
 * Loop modes a request can send; there is no UNKNOWN value.
 */
package me.quanebex.colorprism2.creation.api

enum class BgmLoopModeRequest { NONE, LOOP_TO_END }
