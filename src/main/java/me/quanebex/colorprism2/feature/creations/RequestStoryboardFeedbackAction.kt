/*
 * Wraps the storyboard feedback request as a function object that takes no arguments.
 */
package me.quanebex.colorprism2.feature.creations

import kotlinx.coroutines.CoroutineScope

internal class RequestStoryboardFeedbackAction(
    private val scope: CoroutineScope,
    private val versionFeedbackHolder: VersionFeedbackStateHolder,
    private val onBackToStoryboardFeedback: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Each call passes the same captured scope, holder and callback to
        // requestStoryboardFeedback.
        requestStoryboardFeedback(scope, versionFeedbackHolder, onBackToStoryboardFeedback)
    }
}
