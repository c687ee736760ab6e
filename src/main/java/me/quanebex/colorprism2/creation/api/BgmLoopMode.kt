/*
 * Loop modes read back; UNKNOWN makes a BgmSetting read-only.
 */
package me.quanebex.colorprism2.creation.api

enum class BgmLoopMode { NONE, LOOP_TO_END, UNKNOWN }
