package ch.gilde.app

import androidx.compose.runtime.MutableState

/**
 * Each click overwrites the selected restaurant; this class never sets the state back to null.
 */
private class GildeGuideRestaurantClick(
    private val restaurant: Restaurant,
    private val restaurantState: MutableState<Restaurant?>
) : () -> Unit {
    override fun invoke() {
        restaurantState.value = restaurant
    }
}

/** The click of an article's restaurant button: it selects that restaurant. */
internal fun restaurantClick(restaurant: Restaurant, restaurantState: MutableState<Restaurant?>): () -> Unit =
    GildeGuideRestaurantClick(restaurant, restaurantState)
