/*
 * Exercises the signed-out screens by tapping through MainActivity under Robolectric, against the
 * backend from BackendRule plus one extra restaurant row. start() walks the onboarding and then
 * waits on the GildeModel's restaurant list, which shown() later reads to tell which names the
 * list displays. Filters go through the sheet opened by its content description. Favourites and
 * memories are checked in the "gilde-places" shared preferences, and route, call and share through
 * the intents Robolectric records. The rule order is required: backend first, then the inserted
 * row, then the activity.
 */
package ch.gilde.app

import android.Manifest
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteractionCollection
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.core.view.children
import androidx.lifecycle.ViewModelProvider
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.maplibre.android.maps.MapView
import org.robolectric.annotation.Config

/** The main screens signed out (list, distance, favourites, detail, memories, messages), from MainActivity by taps. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    /**
     * Starts first, so the seed rule at order 1 has a running backend to insert into.
     */
    @get:Rule(order = 0)
    val backend = BackendRule()

    /** A ninth restaurant in the live catalog, with its own canton and category. */
    @get:Rule(order = 1)
    val seed = object : ExternalResource() {
        // Runs after BackendRule.before and before the activity launches, so the app's first load
        // already returns this row. The row gives no coordinates, phone or website fields.
        override fun before() {
            backend.backend.insert(
                "guest_restaurants",
                Json.parseToJsonElement(
                    """{"id": 9, "name": "Gasthaus Linde", "slug": "linde", "street": "Bahnhofstrasse 4", "postal_code": "5000",
                    "city": "Aarau", "canton": "AG", "description": "Vegetarisch.", "categories": ["Vegetarisch"]}""",
                ).jsonObject,
            )
        }
    }

    /**
     * Launched last, after both data rules, so MainActivity's initial catalog load sees the
     * inserted row.
     */
    @get:Rule(order = 2)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Taken from the activity's ViewModelProvider in start(), so it is the same GildeModel
     * instance that the screens render from.
     */
    private lateinit var vm: GildeModel

    /** Through the onboarding without an account, until the live catalog shows. */
    private fun start() {
        compose.activityRule.scenario.onActivity { vm = ViewModelProvider(it)[GildeModel::class.java] }
        compose.onNodeWithText("Weiter").performClick()
        compose.onNodeWithText("Zur Anmeldung").performClick()
        compose.onNodeWithText("Ohne Konto entdecken").performClick()
        // Waiting for exactly nine rows (the seed file's eight plus Gasthaus Linde) keeps
        // assertions off a partial list; after ten seconds the test fails.
        compose.waitUntil(10_000) { vm.restaurants.size == 9 }
    }

    /** Names of the restaurants the list shows (every row of a short list is composed). */
    private fun shown() = vm.restaurants.map { it.name }.filter { compose.onAllNodesWithText(it).count() > 0 }.toSet()

    /**
     * Counts matches without asserting, so zero nodes is a result rather than a failure.
     */
    private fun SemanticsNodeInteractionCollection.count() = fetchSemanticsNodes().size

    /**
     * Scrolls the first scrollable container until a node containing the text is composed, so
     * buttons lower on the detail screen can then be tapped.
     */
    private fun scrollTo(text: String) = compose.onAllNodes(hasScrollAction()).onFirst().performScrollToNode(hasText(text, substring = true))

    private fun tap(text: String) = compose.onNodeWithText(text).performClick()

    /** A filter chip of the sheet (the list behind it shows the same words). */
    private fun chip(text: String) = compose.onNode(hasText(text) and SemanticsMatcher.keyIsDefined(SemanticsProperties.Selected))

    /**
     * Opens the sheet, clicks each chip and applies with OK. A click toggles, so naming an already
     * selected chip deselects it. The second filter call in searchFilterAndReset relies on this.
     */
    private fun filter(vararg chips: String) {
        compose.onNodeWithContentDescription("Restaurants filtern").performClick()
        chips.forEach { chip(it).performClick() }
        tap("OK")
    }

    /**
     * A getter rather than a stored value, so each read goes through the current activity and sees
     * what the app wrote during the test.
     */
    private val prefs get() = compose.activity.getSharedPreferences("gilde-places", Context.MODE_PRIVATE)

    @Test
    fun searchFilterAndReset() {
        start()
        val search = compose.onNode(hasSetTextAction())
        // The query keeps its surrounding spaces and lower case, yet exactly Gasthaus Linde
        // matches, so the search ignores both.
        search.performTextInput(" linde ")
        assertEquals(setOf("Gasthaus Linde"), shown())
        // The city and then the postal code each find a single restaurant, so the search covers
        // location fields as well as names.
        search.performTextReplacement("zürich")
        assertEquals(setOf("Seehus am Quai"), shown())
        search.performTextReplacement("6600")
        assertEquals(setOf("Grotto Ticinese"), shown())
        search.performTextReplacement("Kastanien") // description text is not searched
        compose.onNodeWithText("Kein Restaurant passt zu deiner Suche.").assertExists()
        // The empty-state button brings the full list back, as Seehus am Quai shows again.
        tap("Alle Restaurants entdecken")
        compose.onNodeWithText("Seehus am Quai").assertExists()

        // Six cantons (AG … SH) until "Alle Kantone zeigen"; categories any, cantons any, both together.
        compose.onNodeWithContentDescription("Restaurants filtern").performClick()
        // Before expanding, the ZH chip is not composed at all, so chip() must find nothing.
        chip("ZH").assertDoesNotExist()
        tap("Alle Kantone zeigen")
        listOf("Fisch", "ZH", "VD").forEach { chip(it).performClick() }
        tap("OK")
        // Chips OR together within a group and AND across groups. Fisch with ZH or VD leaves
        // exactly these two restaurants.
        assertEquals(setOf("Seehus am Quai", "Auberge du Lac"), shown())
        // The list summarises the active filter as its chip labels joined by " · ".
        compose.onNodeWithText("Fisch · ZH · VD").assertExists()
        // Toggling Wild on and VD off leaves Fisch, Wild and ZH selected.
        filter("Wild", "VD") // Fisch or Wild, in ZH only
        assertEquals(setOf("Seehus am Quai"), shown())
        tap("Zurücksetzen")
        compose.onNodeWithText("Seehus am Quai").assertExists()
        compose.onNodeWithText("Zum Goldenen Hirschen").assertExists()

        filter("Fisch", "AG") // matches nothing
        compose.onNodeWithText("Kein Restaurant passt zu deiner Suche.").assertExists()
        compose.onNodeWithContentDescription("Restaurants filtern").performClick()
        // The sheet's own reset clears all chips; it takes effect only once OK applies it.
        tap("Filter zurücksetzen")
        tap("OK")
        compose.onNodeWithText("Seehus am Quai").assertExists()
        // With nothing filtered, the list's reset link is no longer shown.
        assertEquals(0, compose.onAllNodesWithText("Zurücksetzen").count())
    }

    @Test
    fun distanceFromTheCurrentLocation() {
        // Permission and an enabled network provider are set before start(), so turning distance
        // on can get a location from that provider.
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        val locations = shadowOf(compose.activity.getSystemService(LocationManager::class.java))
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        start()
        compose.onNodeWithContentDescription("Restaurants filtern").performClick()
        tap(" Entfernung anzeigen")
        // Lets the app register for updates before the location is delivered, so the simulated fix
        // reaches it.
        compose.waitForIdle()
        // 0.011° north of the Bernese restaurant: 1.2 km.
        locations.simulateLocation(Location(LocationManager.NETWORK_PROVIDER).apply { latitude = 46.959; longitude = 7.4474 })
        // Once a fix has arrived, the sheet offers refreshing the location instead of turning
        // distance on.
        compose.onNodeWithText(" Standort aktualisieren").assertExists()
        tap("OK")
        // The nearest comes first.
        val first = compose.onAllNodesWithText(" km", substring = true).onFirst().fetchSemanticsNode()
        // The first row carrying a km distance is the nearest, labelled as city · distance with
        // one decimal.
        assertEquals("Bern · 1.2 km", first.config[SemanticsProperties.Text].first().text)
    }

    @Test
    fun messagesShowUntilDismissed_refusedLocation() {
        start()
        compose.onNodeWithContentDescription("Restaurants filtern").performClick()
        // The permission was never granted here, so the app shows an explanatory message instead
        // of distances.
        tap(" Entfernung anzeigen") // no location permission
        compose.onNodeWithText("Standort ist optional. Suche nach Ort oder PLZ.").assertExists()
        // Picks the OK inside the message's container, because the open filter sheet has its own
        // OK button.
        compose.onNode(hasText("OK") and hasAnyAncestor(hasAnyDescendant(hasText("Standort ist optional. Suche nach Ort oder PLZ.")))).performClick()
        assertEquals(0, compose.onAllNodesWithText("Standort ist optional", substring = true).count())
        // Dismissing clears the message in GildeModel as well, and the distance option stays in
        // its off state.
        assertEquals(null, vm.message)
        compose.onNodeWithText(" Entfernung anzeigen").assertExists()
    }

    @Test
    fun favouriteFromRowAndDetail() {
        start()
        // The first row is Seehus am Quai, whose id is stored as the string "1" in the "favorites"
        // set.
        compose.onAllNodesWithContentDescription("Als Favorit speichern").onFirst().performClick()
        compose.onNodeWithContentDescription("Favorit entfernen").assertExists()
        assertEquals(setOf("1"), prefs.getStringSet("favorites", null))
        tap("Seehus am Quai")
        // Removing on the detail screen also clears the heart in the list after going back.
        compose.onNodeWithContentDescription("Favorit entfernen").performClick()
        compose.onNodeWithContentDescription("Als Favorit speichern").assertExists()
        compose.onNodeWithContentDescription("Zurück").performClick()
        assertEquals(0, compose.onAllNodesWithContentDescription("Favorit entfernen").count())
        // The key stays, holding an empty set, so a null default would not be returned.
        assertEquals(emptySet<String>(), prefs.getStringSet("favorites", null))
    }

    @Test
    fun detailAndItsActions() {
        start()
        tap("Seehus am Quai")
        compose.onNodeWithText("Seestrasse 12, 8002 Zürich (ZH)").assertExists()
        // The rating is exposed only as a content description.
        compose.onNodeWithContentDescription("3 Kronen").assertExists()
        compose.onNodeWithText("Räume: Gaststube (60 Plätze) · Terrasse (40 Plätze)").assertExists()
        // Searches the view tree recursively, since the map is a MapLibre MapView embedded among
        // the Compose views.
        fun View.hasMap(): Boolean = this is MapView || (this is ViewGroup && children.any { it.hasMap() })
        assertTrue(compose.activity.window.decorView.hasMap())
        scrollTo("Tisch reservieren")
        tap("Tisch reservieren")
        // The reservation link opens inside the app with its URL shown, and Schliessen closes it.
        compose.onNodeWithText("https://seehus.example/reservation").assertExists()
        compose.onNodeWithContentDescription("Schliessen").performClick()
        scrollTo("Getränkekarte ansehen")
        tap("Getränkekarte ansehen")
        compose.onNodeWithText("https://seehus.example/getraenke").assertExists()
        compose.onNodeWithContentDescription("Zurück").performClick()

        val app = shadowOf(compose.activity.application)
        scrollTo(" Route")
        tap(" Route")
        // The route is a geo URI with the coordinates as centre and as query, labelled with the
        // percent-encoded street and city (the canton is left out).
        assertEquals("geo:47.3606,8.5361?q=47.3606,8.5361(Seestrasse%2012%2C%208002%20Z%C3%BCrich)", app.nextStartedActivity.dataString)
        tap(" Anrufen")
        // Calling uses ACTION_DIAL, which only fills in the dialer, with the number in
        // international form.
        app.nextStartedActivity.let { assertEquals(Intent.ACTION_DIAL to "tel:+41441234567", it.action to it.dataString) }
        compose.onNodeWithContentDescription("Restaurant teilen").performClick()
        // Sharing starts a chooser; the actual ACTION_SEND intent travels as its EXTRA_INTENT.
        val shared = app.nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        // The shared text is name, street address and website, one per line.
        assertEquals(Intent.ACTION_SEND to "Seehus am Quai\nSeestrasse 12, 8002 Zürich\nhttps://seehus.example", shared.action to shared.getStringExtra(Intent.EXTRA_TEXT))
        compose.onNodeWithContentDescription("Zurück").performClick()

        // Without coordinates, website or phone: route by address, no call, reserving opens nothing.
        tap("Grotto Ticinese")
        scrollTo(" Route")
        // The sum is zero only if neither the call button nor the reservation button is composed.
        assertEquals(0, compose.onAllNodesWithText(" Anrufen").count() + compose.onAllNodesWithText("Tisch reservieren").count())
        // routeIntent is called directly on a copy without latitude, so it falls back to geo:0,0
        // with only the encoded address as query.
        assertEquals("geo:0,0?q=Via%20al%20Lago%203%2C%206600%20Locarno", routeIntent(vm.restaurants.first { it.id == 3L }.copy(latitude = null)).dataString)
    }

    // Robolectric freezes on a text field in a dialog at widths over 320 dp (robolectric#8460).
    @Config(qualifiers = "w320dp-h891dp-port-xhdpi")
    @Test
    fun memoryOnTheDevice() {
        start()
        tap("Seehus am Quai")
        scrollTo("Merken")
        compose.onNodeWithText("Noch nicht besucht").assertExists()
        tap("Merken")
        // onNode fails unless exactly one toggleable node exists, so this hits the dialog's single
        // visited switch.
        compose.onNode(isToggleable()).performClick()
        compose.onNode(hasSetTextAction()).performTextInput("Egli-Knusperli")
        tap("Speichern")
        // After saving, the detail shows the visited mark and the note text.
        compose.onNodeWithText("✓ Besucht").assertExists()
        compose.onNodeWithText("Egli-Knusperli").assertExists()
        // The memory is persisted inside the "memories" preference string; only the note's
        // presence is checked, not the format.
        assertTrue(prefs.getString("memories", "")!!.contains("Egli-Knusperli"))
        compose.onNodeWithContentDescription("Zurück").performClick()
        // Back in the list, the row now shows the visited mark as well.
        compose.onNodeWithText(" Besucht").assertExists()
    }
}
