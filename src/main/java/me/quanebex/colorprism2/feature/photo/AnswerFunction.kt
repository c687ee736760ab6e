/*
 * Adapts the view model's answer method into a two-string function value, forwarding both
 * arguments in order.
 */
package me.quanebex.colorprism2.feature.photo

class AnswerFunction(private val viewModel: AlbumStoryViewModel) : (String, String) -> Unit {
    override fun invoke(first: String, second: String) = viewModel.answer(first, second)
}
