/*
 * The three outcomes of launchVersionShare: launched, rejected receipt, or a launch failure that
 * was caught.
 */
package me.quanebex.colorprism2.ui

internal sealed interface VersionShareLaunchResult {
    data object LAUNCHED : VersionShareLaunchResult
    data object INVALID_RECEIPT : VersionShareLaunchResult
    data object LAUNCH_FAILED : VersionShareLaunchResult
}
