/*
 * Supplies the label of an article's restaurant button. restaurantButtonContent wraps a private
 * label object into a RowScope lambda that shows the restaurant's name followed by a fixed prompt
 * to view it.
 */
package ch.gilde.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private class GildeGuideRestaurantButtonLabel(
    private val restaurant: Restaurant
) {
    @Composable
    fun RowScope.Content() {
        Text(restaurant.name + " · Restaurant ansehen")
    }
}

/** The label of an article's restaurant button. */
internal fun restaurantButtonContent(restaurant: Restaurant): @Composable RowScope.() -> Unit = {
    with(GildeGuideRestaurantButtonLabel(restaurant)) { Content() }
}
