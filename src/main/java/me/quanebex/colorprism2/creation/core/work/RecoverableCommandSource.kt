/*
 * Declares a suspending lookup that returns the ids of recoverable commands.
 */
package me.quanebex.colorprism2.creation.core.work

interface RecoverableCommandSource {
    suspend fun recoverableCommandIds(): List<String>
}
