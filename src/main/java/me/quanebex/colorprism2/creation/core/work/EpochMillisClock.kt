/*
 * Source of the current time in epoch milliseconds, implementable by a lambda.
 */
package me.quanebex.colorprism2.creation.core.work

fun interface EpochMillisClock {
    fun now(): Long
}
