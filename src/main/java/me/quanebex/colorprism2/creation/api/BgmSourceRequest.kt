/*
 * Source kinds a request can send, leaving out the UNKNOWN member.
 */
package me.quanebex.colorprism2.creation.api

enum class BgmSourceRequest { LICENSED_CATALOG, PROJECT_ASSET }
