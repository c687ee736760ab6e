/*
 * The states a home-screen creation action can be in.
 */
package me.quanebex.colorprism2.ui.pages.home

enum class HomeCapabilityGate {
    ALLOWED,
    DISABLED,
    READ_ONLY,
    UNAVAILABLE,
}
