/*
 * Renders one restaurant from the list as a full-width outlined button whose click handler is
 * built from that restaurant and the shared state.
 */
package ch.gilde.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

@Composable
fun LazyItemScope.GildeRestaurantItem(
    items: List<Restaurant>,
    restaurantDelegate: MutableState<Restaurant?>,
    index: Int
) {

    // Throws IndexOutOfBoundsException when index is outside items.
    val restaurant = items[index]

    // Keyed on restaurant, so the handler is built again only when a different restaurant sits at
    // this index, not on every recomposition.
    val onClickLambda = remember(restaurant) {
        restaurantClick(
            restaurant,
            restaurantDelegate
        )
    }

    OutlinedButton(
        onClick = onClickLambda,
        modifier = Modifier.fillMaxWidth(),
        content = restaurantButtonContent(restaurant)
    )
}
