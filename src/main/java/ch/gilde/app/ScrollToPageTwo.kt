package ch.gilde.app

import androidx.compose.foundation.pager.PagerState

/** Animates the onboarding pager to the page at index 2. */
private suspend fun scrollToPageTwo(pager: PagerState) {
    // Page indices are zero-based, so this is the third page whatever the current one.
    pager.animateScrollToPage(2)
}
