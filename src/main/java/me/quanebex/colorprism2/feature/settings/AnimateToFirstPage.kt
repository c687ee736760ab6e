/*
 * Suspends while the given pager animates its scroll to page index zero.
 */
package me.quanebex.colorprism2.feature.settings

import androidx.compose.foundation.pager.PagerState

internal suspend fun animateToFirstPage(pager: PagerState) {
    pager.animateScrollToPage(0)
}
