/*
 * Suspends while the given pager animates its scroll to page index one.
 */
package me.quanebex.colorprism2.feature.settings

import androidx.compose.foundation.pager.PagerState

internal suspend fun animateToSecondPage(pager: PagerState) {
    pager.animateScrollToPage(1)
}
