/*
 * Holds the debug screen's title, back icon and tabbed pager as stored composable lambdas for
 * callers to place. The pager body applies the padding it is given and stacks a tab row over a
 * horizontal pager, both reading one pager state. Tapping a tab animates the pager to that page;
 * swiping changes the page the row highlights. A separate lambda turns each page index into its
 * content.
 */
package me.quanebex.colorprism2.ui.pages.debug

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.SecondaryTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Suppress("unused")
object ComposableSingletonsDebugScreenKt {

    internal val topBarTitle: @Composable () -> Unit = {
        Text(text = "Debug")
    }

    internal val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Outlined.ArrowBack,
            contentDescription = "Back")
    }

    /**
     * Any index past 2 falls to the empty branch and draws nothing.
     */
    internal val tabPageContent: @Composable PagerScope.(Int) -> Unit = { page: Int ->
        when (page) {
            0 -> LogsTab()
            1 -> ApiTab()
            2 -> PhotosTab()
            else -> {}
        }
    }

    internal val pagerTabsContent: @Composable (PaddingValues) -> Unit = { inner: PaddingValues ->
        Column(modifier = Modifier.fillMaxSize().padding(inner)) {
            // The page count of 3 must match the three titles below and the three branches in
            // tabPageContent. Changing one alone leaves a tab with a blank page or a page with no
            // tab.
            val pagerState = rememberPagerState { 3 }
            // The scope is kept across recompositions and ends with the composition. Tab clicks
            // launch in it because animateScrollToPage suspends.
            val scope = rememberCoroutineScope()
            // The row reads currentPage rather than keeping its own selection, so a swipe also
            // moves the highlight.
            SecondaryTabRow(selectedTabIndex = pagerState.currentPage) {
                listOf("Logs", "API", "Photos").forEachIndexed { i, title ->
                    Tab(
                        selected = pagerState.currentPage == i,
                        onClick = {
                            scope.launch {
                                pagerState.animateScrollToPage(i)
                            }
                        },
                        text = {
                            Text(text = title)
                        }
                    )
                }
            }
            // Each page the pager shows is drawn by tabPageContent with its index, 0 to 2.
            HorizontalPager(
                state = pagerState,
                modifier = Modifier.fillMaxSize(),
                pageContent = tabPageContent
            )
        }
    }
}
