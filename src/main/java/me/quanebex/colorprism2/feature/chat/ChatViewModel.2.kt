package me.quanebex.colorprism2.feature.chat

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import me.quanebex.colorprism2.creation.api.CapabilityRepository
import me.quanebex.colorprism2.creation.api.CreationFailure
import me.quanebex.colorprism2.creation.api.CreationRepository
import me.quanebex.colorprism2.creation.api.CreationResult

class ChatViewModel(
    private val repository: CreationRepository,
    private val capabilityRepository: CapabilityRepository?,
    private val capabilityRefreshMaxAttempts: Int,
    private val capabilityRefreshDelay: suspend () -> Unit,
) {
    internal val mutableState = MutableStateFlow(ChatUiState())
    private val capabilityRefreshMutex = Mutex()

    // Fetches the capabilities under the refresh lock, retrying only offline failures
    // until the attempt budget is spent.
    suspend fun refreshCapabilities() {
        // Without a capability repository the state is left untouched, so it never enters Loading.
        val capabilityRepository = capabilityRepository ?: return
        capabilityRefreshMutex.withLock {
            mutableState.update {
                it.copy(
                    capabilityState = ChatCapabilityState.Loading,
                )
            }

            // A budget of zero or less runs no attempt and leaves the state at Loading.
            repeat(capabilityRefreshMaxAttempts) { attempt ->
                val result = capabilityRepository.fetch()
                when (result) {
                    is CreationResult.Success -> {
                        mutableState.update {
                            it.copy(
                                capabilityState = ChatCapabilityState.Ready(result.value),
                            )
                        }
                        // This return exits refreshCapabilities from inside the inline lambdas,
                        // and withLock still releases the mutex.
                        return
                    }

                    is CreationResult.Failure -> {
                        // Failed is published even before an offline retry, so observers see
                        // Failed between attempts.
                        mutableState.update {
                            it.copy(
                                capabilityState = ChatCapabilityState.Failed(result.reason),
                            )
                        }
                        val isTransientOffline = result.reason == CreationFailure.Offline
                        // With a budget of 3, attempts 0 and 1 wait before retrying, and attempt 2
                        // returns without waiting.
                        if (!isTransientOffline || attempt + 1 >= capabilityRefreshMaxAttempts) {
                            return
                        }
                        capabilityRefreshDelay()
                    }
                }
            }
        }
    }
}
