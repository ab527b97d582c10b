package ch.gilde.app

import android.webkit.WebView
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

// State setters and handler accessors used by the wallet composables.

private fun setGildeWalletText(target: MutableState<String?>, value: String?) {
    // Writing value triggers recomposition of composables that read this state.
    target.value = value
}

private fun setBoncardPanelBalance(target: MutableState<CardBalance?>, value: CardBalance?) {
    target.value = value
}

private fun setBoncardPanelText5(target: MutableState<String?>, value: String?) {
    target.value = value
}

private fun setBoncardPanelText8(target: MutableState<String?>, value: String?) {
    target.value = value
}

/**
 * Writes through intValue, which avoids boxing the Int.
 */
private fun setBoncardPanelIndex(target: MutableIntState, value: Int) {
    target.intValue = value
}

private fun setBoncardSurfaceView(target: MutableState<WebView?>, value: WebView?) {
    target.value = value
}

/**
 * Reads the state when called, so callers get the handler currently held rather than one captured
 * earlier.
 */
private fun boncardSurfaceBalanceHandler(current: State<(CardBalance) -> Unit>): (CardBalance) -> Unit {
    return current.value
}

private fun boncardSurfaceTextHandler(current: State<(String) -> Unit>): (String) -> Unit {
    return current.value
}
