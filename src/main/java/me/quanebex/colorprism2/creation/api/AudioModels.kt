/*
 * Fixed loudness targets: integrated loudness in LUFS and true peak in dBTP.
 */
package me.quanebex.colorprism2.creation.api

const val P0_TARGET_LUFS: Double = -16.0
const val P0_TRUE_PEAK_DBTP: Double = -1.0
