package ch.gilde.app

import androidx.compose.foundation.pager.PagerState

/** Animates the onboarding pager to the next page. */
private suspend fun scrollToNextPage(pager: PagerState) {
    // The target is one past currentPage at call time. This suspends until the animation ends.
    pager.animateScrollToPage(pager.currentPage + 1)
}
