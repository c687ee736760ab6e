/*
 * Functional interface that yields a String id, so a lambda can implement it.
 */
package me.quanebex.colorprism2.creation.core.work

fun interface WorkerIdFactory {
    fun create(): String
}
