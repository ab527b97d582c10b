/*
 * Renders one restaurant from the Restaurant record plus the optional extra details, favorites and
 * memories held by GildeModel. Two pieces of local state, page and webUrl, are both keyed on the
 * restaurant id and decide whether a sub-screen is drawn in place of the detail. The choices are a
 * web page, reviews, the visit form or the guide reader, and each sub-screen clears its state to
 * come back. Share, route and dial hand an Intent to Context.launch, which ignores a missing
 * handler. The map is a remembered MapView whose start, resume, pause and stop calls follow the
 * host lifecycle through an observer.
 */
package ch.gilde.app

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapView

/**
 * The style URI that MapLibre is given for each RestaurantMap.
 */
private const val MAP_STYLE = "https://demotiles.maplibre.org/style.json"

/** One restaurant: address, guide entry, map, the ways to reserve, call and read more, and the guest's memory. */
@Composable
fun RestaurantDetailScreen(restaurant: Restaurant, vm: GildeModel, onBack: () -> Unit) {
    val context = LocalContext.current
    // This may be null, and every use then degrades: no crowns, rest day, owner, rooms, guide link
    // or menu buttons, and the plain description is shown instead.
    val extra = vm.restaurantDetails[restaurant.id]
    // All three states are keyed on the id, so switching restaurants starts again on the detail
    // itself with no dialog open.
    var page by remember(restaurant.id) { mutableStateOf<String?>(null) }
    var webUrl by remember(restaurant.id) { mutableStateOf<String?>(null) }
    var remembering by remember(restaurant.id) { mutableStateOf(false) }

    // The detail's own screens replace it; their back returns here.
    webUrl?.let { GildeWebScreen(it, { webUrl = null }); return }
    // If page is "guide" but there is no guide listing, nothing matches and the detail below is
    // drawn instead.
    when (page) {
        "reviews" -> { GildeReviews(restaurant, vm) { page = null }; return }
        "visit" -> { GildeVisit(vm, restaurant) { page = null }; return }
        "guide" -> extra?.guide?.let { listing ->
            GildeGuideReader(guideOf(context, listing), listing.page - 1) { page = null }
            // Returning here keeps the detail's BackHandler out of composition, so it cannot
            // compete with any back handling the sub-screen sets up.
            return
        }
    }

    // This is reached only when no sub-screen is shown, so back here always leaves the detail.
    BackHandler(onBack = onBack)
    Column(Modifier.fillMaxSize().background(gildeBackground).navigationBarsPadding()) {
        // The favorite button is disabled while the id is in vm.pending, and its icon and spoken
        // label flip together with membership in vm.favorites.
        TopAppBar(
            title = MainScreenLambdas.detailTitle,
            navigationIcon = { IconButton(onClick = onBack, content = MainScreenLambdas.backIcon) },
            actions = {
                IconButton(onClick = { vm.toggle(restaurant) }, enabled = restaurant.id !in vm.pending) {
                    val favorite = restaurant.id in vm.favorites
                    Icon(
                        if (favorite) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                        if (favorite) "Favorit entfernen" else "Als Favorit speichern",
                        tint = gildeBlue,
                    )
                }
                IconButton(onClick = { context.launch(shareIntent(restaurant)) }, content = MainScreenLambdas.shareIcon)
            },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = gildeGlass),
        )
        LazyColumn(contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            item { RestaurantPhoto(restaurant, Modifier.fillMaxWidth().height(210.dp)) }
            item {
                Text(restaurant.categories.joinToString(" · "), color = gildeMuted, fontSize = 12.sp)
                Text(restaurant.name, color = gildeInk, fontFamily = FontFamily.Serif, fontSize = 30.sp, lineHeight = 35.sp)
                extra?.let { CrownRating(it.crowns) }
                // This renders an address such as "Hauptstrasse 1, 8000 Zürich (ZH)".
                Text("${restaurant.street}, ${restaurant.postal_code} ${restaurant.city} (${restaurant.canton})", color = gildeMuted)
                extra?.restDay?.let { Text("Ruhetag: $it", color = gildeMuted) }
                extra?.openingNote?.let { Text(it, color = gildeMuted) }
            }
            // The longer text from the extra details wins when present.
            item { Text(extra?.fullDescription ?: restaurant.description, color = gildeInk, lineHeight = 24.sp) }
            // A listing shows the owner alone, or the owner plus a second line holding the quote
            // wrapped in «».
            extra?.owner?.let { owner ->
                item { Text(listOfNotNull(owner, extra.ownerQuote?.let { "«$it»" }).joinToString("\n"), color = gildeBlue) }
            }
            if (extra != null && extra.rooms.isNotEmpty()) {
                // A room without a seat count shows only its name, for example "Saal (80 Plätze) ·
                // Stübli".
                item { Text("Räume: " + extra.rooms.joinToString(" · ") { r -> r.seats?.let { "${r.name} ($it Plätze)" } ?: r.name }, color = gildeMuted) }
            }
            extra?.guide?.let { listing ->
                item {
                    Text(
                        "Gourmet Guide ${listing.edition}, Seite ${listing.page} →",
                        Modifier.clickable { page = "guide" }.padding(vertical = 6.dp),
                        color = gildeBlue,
                    )
                }
            }
            // The map appears only when both coordinates are present; a place missing either one
            // gets none.
            val lat = restaurant.latitude
            val lon = restaurant.longitude
            if (lat != null && lon != null) {
                item { RestaurantMap(lat, lon, Modifier.fillMaxWidth().height(180.dp).background(gildePanel, RoundedCornerShape(16.dp))) }
            }
            (restaurant.reservation_url ?: restaurant.website)?.let { url ->
                item { Button(onClick = { webUrl = url }, Modifier.fillMaxWidth(), content = MainScreenLambdas.reserveButtonContent) }
            }
            // Reservation uses reservation_url and falls back to website. Without either, no
            // reserve button appears, while the reviews button always does.
            item { OutlinedButton(onClick = { page = "reviews" }, Modifier.fillMaxWidth(), content = MainScreenLambdas.reviewsButtonContent) }
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Each button present gets weight 1f, so route fills the row alone when there
                    // is no phone number and shares it evenly when there is one.
                    OutlinedButton(onClick = { context.launch(routeIntent(restaurant)) }, Modifier.weight(1f), content = MainScreenLambdas.routeButtonContent)
                    // Dialing keeps only '+' and digits, so "+41 (0)44 123" dials "+41044123".
                    restaurant.phone?.let { phone ->
                        OutlinedButton(onClick = { context.launch(Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone.filter { it == '+' || it.isDigit() }))) }, Modifier.weight(1f), content = MainScreenLambdas.callButtonContent)
                    }
                }
            }
            // Menu, drinks and website links all open inside the app by setting webUrl, not in an
            // outside browser.
            extra?.menuFoodUrl?.let { url -> item { TextButton(onClick = { webUrl = url }, content = MainScreenLambdas.menuButtonContent) } }
            extra?.menuDrinksUrl?.let { url -> item { TextButton(onClick = { webUrl = url }, content = MainScreenLambdas.drinksButtonContent) } }
            restaurant.website?.let { url -> item { TextButton(onClick = { webUrl = url }, content = MainScreenLambdas.websiteButtonContent) } }
            item {
                val memory = vm.memories[restaurant.id]
                Column(Modifier.fillMaxWidth().background(gildeGlass, RoundedCornerShape(16.dp)).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(if (memory?.visited == true) "✓ Besucht" else "Noch nicht besucht", color = gildeBlue)
                    memory?.note?.takeIf { it.isNotBlank() }?.let { Text(it, color = gildeInk) }
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        // "Merken" stays disabled until memories have loaded and while a save for
                        // this id is in memoryPending.
                        OutlinedButton(onClick = { remembering = true }, enabled = vm.memoriesReady && restaurant.id !in vm.memoryPending) { Text("Merken") }
                        Button(onClick = { page = "visit" }) { Text("Besuch eintragen") }
                    }
                }
            }
        }
    }

    // The dialog's own state is remembered inside this if, so it is discarded on close and seeded
    // again from the stored memory each time the dialog opens.
    if (remembering) {
        val memory = vm.memories[restaurant.id]
        var visited by remember { mutableStateOf(memory?.visited ?: false) }
        var note by remember { mutableStateOf(memory?.note.orEmpty()) }
        AlertDialog(
            onDismissRequest = { remembering = false },
            title = MainScreenLambdas.memoryTitle,
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(visited, { visited = it })
                        Text("Schon besucht")
                    }
                    // Notes are capped at 2000 characters, so pasting 2500 keeps only the first
                    // 2000.
                    OutlinedTextField(note, { note = it.take(2000) }, label = { Text("Private Notiz") }, minLines = 3)
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    vm.saveMemory(restaurant, visited, note)
                    remembering = false
                }) { Text("Speichern") }
            },
            dismissButton = { TextButton(onClick = { remembering = false }) { Text("Abbrechen") } },
        )
    }
}

/**
 * The shared text holds name, address and website on separate lines, and a null website is simply
 * dropped; the chooser is titled with the name.
 */
internal fun shareIntent(restaurant: Restaurant): Intent = Intent.createChooser(
    Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(
        Intent.EXTRA_TEXT,
        listOfNotNull(restaurant.name, "${restaurant.street}, ${restaurant.postal_code} ${restaurant.city}", restaurant.website).joinToString("\n"),
    ),
    restaurant.name,
)

/** Directions to the coordinates when known, else to the address. */
internal fun routeIntent(restaurant: Restaurant): Intent {
    // With coordinates this builds "geo:47.37,8.54?q=47.37,8.54(<encoded address>)", a pin
    // carrying the address as its label. Without them it falls back to "geo:0,0?q=<encoded
    // address>", which asks the maps app to search the address.
    val address = Uri.encode("${restaurant.street}, ${restaurant.postal_code} ${restaurant.city}")
    val lat = restaurant.latitude
    val lon = restaurant.longitude
    val uri = if (lat != null && lon != null) "geo:$lat,$lon?q=$lat,$lon($address)" else "geo:0,0?q=$address"
    return Intent(Intent.ACTION_VIEW, Uri.parse(uri))
}

/**
 * This is used for share, route and dial, so a device lacking the matching app leaves those taps
 * without effect instead of crashing.
 */
private fun Context.launch(intent: Intent) {
    try {
        startActivity(intent)
    } catch (_: ActivityNotFoundException) {
        // No app on the device takes this action; the button then does nothing.
    }
}

/** The map of one place, following the screen's lifecycle. */
@Composable
fun RestaurantMap(latitude: Double, longitude: Double, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Remembered without keys, so the coordinates captured on first composition fix the camera.
    // onCreate runs here with no saved state, which is why the observer does not forward
    // ON_CREATE.
    val view = remember {
        MapView(context).apply {
            onCreate(null)
            getMapAsync { map ->
                map.setStyle(MAP_STYLE)
                // Zoom 14 centres the view on the single point given.
                map.cameraPosition = CameraPosition.Builder().target(LatLng(latitude, longitude)).zoom(14.0).build()
            }
        }
    }
    // Adding an observer to a lifecycle that is already started replays ON_START and ON_RESUME, so
    // the view catches up at once. ON_CREATE and ON_DESTROY fall into the else branch.
    DisposableEffect(lifecycle, view) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> view.onStart()
                Lifecycle.Event.ON_RESUME -> view.onResume()
                Lifecycle.Event.ON_PAUSE -> view.onPause()
                Lifecycle.Event.ON_STOP -> view.onStop()
                else -> Unit
            }
        }
        lifecycle.addObserver(observer)
        // This value must be a DisposableEffectResult. Its dispose runs when the lifecycle or view
        // changes or the map leaves composition, and it receives the lifecycle, the observer and
        // the view.
        RestaurantMapDisposable(lifecycle, observer, view)
    }
    // The factory returns the remembered view, so the same MapView is reused rather than built
    // anew.
    AndroidView({ view }, modifier)
}
