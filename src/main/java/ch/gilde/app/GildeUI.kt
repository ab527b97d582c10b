/*
 * Sets the app theme and chooses the visible screen from a few pieces of state, in a fixed order:
 * onboarding until it is passed, then an open restaurant, then a profile sub-screen named by a
 * string, otherwise the four bottom-bar tabs. The restaurant list filters the model's restaurants
 * by text, categories and cantons, orders them by distance, and edits the filters in a bottom
 * sheet whose changes apply at once. The profile opens sub-screens by handing a screen name back
 * to GildeUI. Small shared widgets for photos, crown ratings and notices are shown here as well.
 */
package ch.gilde.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.Article
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Restaurant
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

/**
 * The app's screens: the onboarding first, then the restaurant list, guides, articles and the
 * profile, with the restaurant detail and the profile's screens on top.
 */
@Composable
fun GildeUI(vm: GildeModel) {
    // The theme maps the Gilde palette onto Material roles, so Material components below take
    // these colours without passing them one by one.
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = gildeBlue,
            secondary = gildeGold,
            background = gildeBackground,
            surface = gildeBackground,
            secondaryContainer = gildePanel,
        ),
    ) {
        // rememberSaveable survives rotation and process recreation, but a fresh launch starts
        // with false and shows onboarding again.
        var onboarded by rememberSaveable { mutableStateOf(false) }
        var tab by rememberSaveable { mutableIntStateOf(0) }
        var screen by rememberSaveable { mutableStateOf<String?>(null) }
        // The selected restaurant and article use plain remember, so unlike the tab and screen
        // they are lost when the activity is recreated.
        val selected = remember { mutableStateOf<Restaurant?>(null) }
        val article = remember { mutableStateOf<GildeArticle?>(null) }
        // Clearing the screen name returns to the tabs on whichever tab was last chosen.
        val back = { screen = null }
        val restaurant = selected.value
        // Conditions are checked in order, so a selected restaurant covers any profile sub-screen,
        // and closing it returns to what lay underneath.
        when {
            !onboarded -> GildeOnboarding(vm, onContinue = { onboarded = true })
            restaurant != null -> RestaurantDetailScreen(restaurant, vm, { selected.value = null })
            // These names must match the strings that GildeProfile passes to open; any other name
            // falls through to the tabs.
            screen == "wallet" -> GildeWallet(vm, back)
            screen == "members" -> GildeMembers(vm, back)
            screen == "inquiry" -> GildeInquiry(vm, back)
            screen == "preferences" -> GildePreferences(vm, back)
            screen == "friends" -> GildeFriends(vm, back)
            screen == "login" -> GildeEmailLogin(vm, back)
            else -> Scaffold(
                containerColor = gildeBackground,
                bottomBar = {
                    NavigationBar(containerColor = gildeGlass) {
                        // The position in this list is the tab number that the when below switches
                        // on: 0 restaurants, 1 guides, 2 magazine, 3 profile.
                        listOf(
                            "Restaurants" to Icons.Default.Restaurant,
                            "Guides" to Icons.AutoMirrored.Filled.MenuBook,
                            "Magazin" to Icons.Default.Article,
                            "Profil" to Icons.Default.Person,
                        ).forEachIndexed { index, (label, icon) ->
                            NavigationBarItem(tab == index, { tab = index }, { Icon(icon, null) }, label = { Text(label) })
                        }
                    }
                },
            ) { padding ->
                val toList = { tab = 0 }
                // The tab screens' own top bars then add no second status-bar inset.
                val content = Modifier.padding(padding).consumeWindowInsets(padding)
                // Tab 3, or any other value, shows the profile.
                when (tab) {
                    0 -> RestaurantList(vm, selected, content)
                    1 -> GildeGuides(toList, content)
                    2 -> GildeEditorialScreen(vm, article, selected, toList, content)
                    else -> GildeProfile(vm, { screen = it }, toList, content)
                }
            }
        }
        // Every message of the model shows here, over whatever screen is open, until dismissed.
        vm.message?.let { text ->
            AlertDialog(
                onDismissRequest = { vm.message = null },
                confirmButton = { TextButton(onClick = { vm.message = null }) { Text("OK") } },
                text = { Text(text) },
            )
        }
    }
}

/** Name, place or postal code contain the query; a blank query matches every restaurant. */
internal fun Restaurant.matches(query: String): Boolean =
    query.isBlank() || listOf(name, city, postal_code).any { it.contains(query.trim(), ignoreCase = true) }

/** The restaurant list with search, filter sheet and distance. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun RestaurantList(vm: GildeModel, selected: MutableState<Restaurant?>, modifier: Modifier) {
    // Query and chosen filters survive recreation, while the sheet's visibility and the expanded
    // canton list start closed again.
    var query by rememberSaveable { mutableStateOf("") }
    var categories by rememberSaveable { mutableStateOf(emptyList<String>()) }
    var cantons by rememberSaveable { mutableStateOf(emptyList<String>()) }
    var showFilters by remember { mutableStateOf(false) }
    var allCantons by remember { mutableStateOf(false) }
    // Only the filters are cleared; the search text is kept unless the empty-state button clears
    // it too.
    val resetFilters = {
        categories = emptyList()
        cantons = emptyList()
    }
    // The three conditions must all hold, while within categories any one chosen category is
    // enough. sortedBy is stable, so restaurants at equal distance keep their id order, and ones
    // without a distance, counted as Float.MAX_VALUE, come after every located one.
    val filtered = vm.restaurants
        .filter { r ->
            r.matches(query) &&
                (categories.isEmpty() || r.categories.any { it in categories }) &&
                (cantons.isEmpty() || r.canton in cantons)
        }
        .sortedWith(RestaurantIdComparator())
        // With a location the nearest come first; without one the order stays by id.
        .sortedBy { vm.distance(it) ?: Float.MAX_VALUE }
    // The row content is built once per composition for the filtered list and then called for each
    // index.
    val row = RestaurantRow(filtered, selected, vm)

    LazyColumn(modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item {
            Row(Modifier.fillMaxWidth().padding(start = 20.dp, end = 8.dp, top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                MainScreenLambdas.logo()
                Spacer(Modifier.weight(1f))
                IconButton(onClick = { showFilters = true }, content = MainScreenLambdas.filterIcon)
            }
        }
        item {
            // Input is cut to 80 characters, and the clear button appears only while there is
            // text.
            OutlinedTextField(
                query,
                { query = it.take(80) },
                Modifier.fillMaxWidth().padding(horizontal = 20.dp),
                placeholder = MainScreenLambdas.searchPlaceholder,
                leadingIcon = MainScreenLambdas.searchIcon,
                trailingIcon = if (query.isEmpty()) null else {
                    { IconButton(onClick = { query = "" }, content = MainScreenLambdas.clearSearchIcon) }
                },
                singleLine = true,
                shape = RoundedCornerShape(16.dp),
            )
        }
        // With active filters a summary such as "Italienisch · ZH" shows, with a reset button
        // beside it.
        if (categories.isNotEmpty() || cantons.isNotEmpty()) {
            item {
                Row(Modifier.padding(horizontal = 20.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text((categories + cantons).joinToString(" · "), Modifier.weight(1f), color = gildeMuted, fontSize = 12.sp)
                    TextButton(onClick = resetFilters, content = MainScreenLambdas.resetLabel)
                }
            }
        }
        items(
            filtered.size,
            key = RestaurantKeyOfIndex({ it.id }, filtered),
            contentType = RestaurantContentTypeOfIndex(NoRestaurantContentType, filtered),
        ) { index -> row(this, index) }
        // The empty-state button clears the search and all filters in one step.
        if (filtered.isEmpty()) {
            item {
                Column(Modifier.fillMaxWidth().padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text("Kein Restaurant passt zu deiner Suche.", color = gildeMuted)
                    Button(onClick = {
                        query = ""
                        resetFilters()
                    }, content = MainScreenLambdas.discoverAllLabel)
                }
            }
        }
    }

    if (showFilters) {
        ModalBottomSheet(onDismissRequest = { showFilters = false }, containerColor = gildeBackground) {
            // Options come from all restaurants, not the filtered ones, so a chip stays available
            // even when other filters hide its restaurants; both lists are sorted alphabetically.
            val allCategories = vm.restaurants.flatMap { it.categories }.distinct().sorted()
            val cantonList = vm.restaurants.map { it.canton }.distinct().sorted()
            LazyColumn(contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                item(content = MainScreenLambdas.finderHeader)
                item(content = MainScreenLambdas.cuisineHeader)
                item {
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Tapping a chip toggles its category, and the list behind the sheet
                        // updates at once.
                        allCategories.forEach { c ->
                            FilterChip(c in categories, { categories = if (c in categories) categories - c else categories + c }, { Text(c) })
                        }
                    }
                }
                item(content = MainScreenLambdas.regionHeader)
                item {
                    // Six cantons show until "Alle Kantone zeigen"; a chosen one always shows.
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // With ten cantons and "VD" chosen at index 8, the first six plus VD show
                        // until the list is expanded.
                        cantonList.filterIndexed { i, c -> allCantons || i < 6 || c in cantons }.forEach { c ->
                            FilterChip(c in cantons, { cantons = if (c in cantons) cantons - c else cantons + c }, { Text(c) })
                        }
                    }
                    // The expand button appears only when more than six cantons exist, and the
                    // expanded state lasts while the list stays in composition.
                    if (!allCantons && cantonList.size > 6) {
                        TextButton(onClick = { allCantons = true }, content = MainScreenLambdas.allCantonsLabel)
                    }
                }
                item {
                    // The button is disabled while a location request runs, and its label changes
                    // once a location is known.
                    OutlinedButton(onClick = { vm.locate() }, enabled = !vm.locating) {
                        Icon(Icons.Default.MyLocation, null, Modifier.size(18.dp))
                        Text(if (vm.location == null) " Entfernung anzeigen" else " Standort aktualisieren")
                    }
                }
                item {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                        TextButton(onClick = resetFilters, content = MainScreenLambdas.resetFiltersLabel)
                        // OK only closes the sheet, since the chips have already applied the
                        // filters.
                        Button(onClick = { showFilters = false }, content = MainScreenLambdas.okLabel)
                    }
                }
            }
        }
    }
}

/** The profile: the account and the ways to the wallet, member area, office and settings. */
@Composable
private fun GildeProfile(vm: GildeModel, open: (String) -> Unit, onBack: () -> Unit, modifier: Modifier) {
    // Back from the profile returns to the restaurant tab rather than leaving the app.
    BackHandler(onBack = onBack)
    Column(modifier.fillMaxSize().padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Profil", color = gildeBlue, fontFamily = FontFamily.Serif, fontSize = 32.sp)
        // Without an email a hint explains that favourites and notes stay on the device.
        Text(vm.email ?: "Ohne Konto unterwegs. Favoriten und Notizen bleiben auf diesem Gerät.", color = gildeMuted)
        val entry = Modifier.fillMaxWidth()
        OutlinedButton(onClick = { open("wallet") }, entry, content = MainScreenLambdas.walletButtonContent)
        OutlinedButton(onClick = { open("members") }, entry, content = MainScreenLambdas.membersButtonContent)
        OutlinedButton(onClick = { open("inquiry") }, entry, content = MainScreenLambdas.inquiryButtonContent)
        OutlinedButton(onClick = { open("preferences") }, entry, content = MainScreenLambdas.preferencesButtonContent)
        OutlinedButton(onClick = { open("friends") }, entry) { Text("Gilde werden") }
        // The login or logout choice depends on userId, not on whether an email is shown.
        if (vm.userId != null) {
            TextButton(onClick = { vm.logout() }, content = MainScreenLambdas.logoutLabel)
        } else {
            Button(onClick = { open("login") }, entry, content = MainScreenLambdas.emailLoginLabel)
        }
    }
}

/** The restaurant's photo from image_url; a plain panel with the crown without one. */
@Composable
fun RestaurantPhoto(restaurant: Restaurant, modifier: Modifier = Modifier) {
    Box(modifier.background(gildePanel), contentAlignment = Alignment.Center) {
        // Without image_url a gold crown on the plain panel stands in for the photo.
        if (restaurant.image_url != null) {
            // Crop fills the whole box and cuts off what doesn't fit the aspect ratio.
            AsyncImage(restaurant.image_url, restaurant.name, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        } else {
            Image(painterResource(R.drawable.gilde_crown), null, Modifier.size(36.dp), colorFilter = ColorFilter.tint(gildeGold))
        }
    }
}

/** One gold crown per crown of the guide, read out as a number. */
@Composable
fun CrownRating(crowns: Int) {
    // Merging with one description makes a screen reader say "3 Kronen" once instead of visiting
    // each crown image, which has no description of its own.
    Row(Modifier.semantics(mergeDescendants = true) { contentDescription = "$crowns Kronen" }, horizontalArrangement = Arrangement.spacedBy(3.dp)) {
        // A count of 0 or less draws no crowns but keeps the description.
        repeat(crowns) {
            Image(painterResource(R.drawable.gilde_crown), null, Modifier.size(15.dp), colorFilter = ColorFilter.tint(gildeGold))
        }
    }
}

/** A hint in a tinted card. */
@Composable
fun GildeNotice(text: String) {
    Card(colors = CardDefaults.cardColors(containerColor = gildeGlass)) {
        Text(text, Modifier.fillMaxWidth().padding(20.dp), color = gildeInk)
    }
}

/**
 * A back arrow whose "Zurück" description is read out, since it has no visible text.
 */
@Composable
fun GildePreviousIcon() {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, "Zurück")
}
