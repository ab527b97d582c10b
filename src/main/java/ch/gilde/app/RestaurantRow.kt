/*
 * Renders one restaurant as a card in a lazy list. The photo sits on the left. To its right are
 * the city with an optional distance, the name, a crown rating once details are loaded, the first
 * two categories, and a bottom line. That line shows either a visited mark or the canton, plus a
 * favourite toggle. A tap on the row writes the restaurant into the shared selected state, and the
 * heart button calls vm.toggle. All shown values are read from items and the GildeModel each time
 * the row composes.
 */
package ch.gilde.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Draws the row at index in items; tapping the row stores that restaurant in selected.
 */
class RestaurantRow(private val items: List<Restaurant>, private val selected: MutableState<Restaurant?>, private val vm: GildeModel) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items; an out-of-range index throws.
        val restaurant = items[index]
        Card(
            Modifier.padding(horizontal = 20.dp),
            RoundedCornerShape(16.dp),
            CardDefaults.cardColors(containerColor = gildeGlass),
        ) {
            // The click lambda is remembered per restaurant, so recompositions with the same
            // restaurant reuse one lambda instance.
            Row(
                Modifier.fillMaxWidth().clickable(onClick = remember(restaurant) {
                    { selected.value = restaurant }
                }).padding(10.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The photo has a fixed 96 by 119 dp frame clipped to rounded corners, so rows
                // with photos line up regardless of the image's size.
                RestaurantPhoto(restaurant, Modifier.width(96.dp).height(119.dp).clip(RoundedCornerShape(10.dp)))
                Column(
                    Modifier.weight(1f).padding(top = 3.dp),
                    verticalArrangement = Arrangement.spacedBy(5.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // A null distance drops the suffix entirely. Otherwise it is formatted with
                    // one decimal in the default locale, so 3.456 shows as " · 3.5 km", or "3,5"
                    // under a German locale.
                    val distance = vm.distance(restaurant)
                    Text(
                        "${restaurant.city}${distance?.let { " · %.1f km".format(it) }.orEmpty()}",
                        color = gildeMuted,
                        fontSize = 11.sp,
                        maxLines = 1,
                    )
                    Text(
                        restaurant.name,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Bold,
                        lineHeight = 21.sp,
                        maxLines = 2,
                    )
                    // The crown rating appears only after details for this id exist in
                    // restaurantDetails; until then the column is shorter by that line.
                    vm.restaurantDetails[restaurant.id]?.let { CrownRating(it.crowns) }
                    // With fewer than two categories, take(2) just joins what exists, and an empty
                    // list yields empty text.
                    Text(
                        restaurant.categories.take(2).joinToString(" · "),
                        color = gildeMuted,
                        fontSize = 11.sp,
                        lineHeight = 15.sp,
                        maxLines = 1,
                    )
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Comparing with true treats a missing memory entry the same as an
                        // unvisited one, so both fall through to the canton.
                        if (vm.memories[restaurant.id]?.visited == true) {
                            Icon(Icons.Default.CheckCircle, "Schon besucht", Modifier.size(14.dp), tint = gildeBlue)
                            Text(" Besucht", color = gildeBlue, fontSize = 10.sp)
                        } else {
                            Text(restaurant.canton, color = gildeMuted, fontSize = 10.sp)
                        }
                        // The weighted spacer absorbs the free width and pushes the heart button
                        // to the right edge.
                        Spacer(Modifier.weight(1f))
                        // The button stays disabled while this id is in vm.pending, so a second
                        // toggle cannot start before the first one clears.
                        IconButton(remember(vm, restaurant) { { vm.toggle(restaurant) } }, Modifier.size(44.dp), enabled = restaurant.id !in vm.pending) {
                            // The icon and its description both derive from the same favorites
                            // check, so what is shown and what is announced stay in step.
                            Icon(
                                if (restaurant.id in vm.favorites) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                                if (restaurant.id in vm.favorites) "Favorit entfernen" else "Als Favorit speichern",
                                Modifier.size(21.dp),
                                tint = gildeBlue,
                            )
                        }
                    }
                }
            }
        }
    }
}
