/*
 * Wraps an item as a no-argument callback that stores it as the current selection.
 */
package ch.gilde.app

import androidx.compose.runtime.MutableState

private class SelectGildeContentItem(
    private val item: GildeContentItem,
    private val selected: MutableState<GildeContentItem?>,
) : () -> Unit {
    override fun invoke() {
        selected.value = item
    }
}
