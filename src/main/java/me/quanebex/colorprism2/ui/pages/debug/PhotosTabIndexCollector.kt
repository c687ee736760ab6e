/*
 * Collects each emitted list of photo index entries into the given state, replacing the previous
 * list wholesale.
 */
package me.quanebex.colorprism2.ui.pages.debug

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector
import me.quanebex.colorprism2.photo.api.model.PhotoIndex

internal class PhotosTabIndexCollector(
    private val index: MutableState<List<PhotoIndex>>,
) : FlowCollector<List<PhotoIndex>> {
    override suspend fun emit(value: List<PhotoIndex>) {
        index.value = value
    }
}
