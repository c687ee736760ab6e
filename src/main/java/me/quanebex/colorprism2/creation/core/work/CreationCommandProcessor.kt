/*
 * Runs one stored command by its id and reports how the run ended.
 */
package me.quanebex.colorprism2.creation.core.work

internal interface CreationCommandProcessor {
    suspend fun process(commandId: String): CommandProcessResult
}
