/*
 * Renders the quick suggestion at a list index as an assist chip labelled by ChatSuggestionLabel.
 * Its click handler, a ChatSuggestionClick built from the text callback and suggestion, is
 * remembered on both so recompositions reuse it.
 */
package me.quanebex.colorprism2.feature.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.AssistChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class ChatComposerSuggestionItem(
    private val items: List<ChatQuickSuggestion>,
    private val onTextChanged: (String) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val suggestion = items[index]
        AssistChip(
            onClick = remember(onTextChanged, suggestion) { ChatSuggestionClick(onTextChanged, suggestion) },
            label = { ChatSuggestionLabel(suggestion) },
        )
    }
}
