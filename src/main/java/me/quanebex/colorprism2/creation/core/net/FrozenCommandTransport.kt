package me.quanebex.colorprism2.creation.core.net

/**
 * Sends one previously frozen request.
 */
public interface FrozenCommandTransport {
    public suspend fun execute(command: FrozenHttpCommand): HttpOutcome
}
