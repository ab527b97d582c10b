/*
 * Holds fixed composable slot content (the logo, icons, labels, list headers and button rows) as
 * fields of a singleton object, so each lambda is built once and screens pass the same instance on
 * every recomposition. @JvmField exposes each one as a plain field with no getter. The receiver
 * type of each lambda fixes where it fits: plain lambdas go into unscoped slots, RowScope lambdas
 * go into row-scoped content such as a button's body, and LazyItemScope lambdas go into the items
 * of a lazy list.
 */
package ch.gilde.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CardGiftcard
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Directions
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.IosShare
import androidx.compose.material.icons.filled.MailOutline
import androidx.compose.material.icons.filled.NorthEast
import androidx.compose.material.icons.filled.NotificationsNone
import androidx.compose.material.icons.filled.RateReview
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Shared composable lambdas used by the screens in MainActivity.
 */
object MainScreenLambdas {
    /**
     * Draws the logo at a fixed 124 by 54 dp, whatever the source image's own size, and gives it a
     * content description so screen readers announce it.
     */
    @JvmField
    val logo: @Composable () -> Unit = { Image(painterResource(R.drawable.gilde_logo), "Gilde Restaurants", Modifier.width(124.dp).height(54.dp)) }

    @JvmField
    val filterIcon: @Composable () -> Unit = { Icon(Icons.Default.Tune, "Restaurants filtern") }

    @JvmField
    val searchPlaceholder: @Composable () -> Unit = { Text("Restaurant, Ort oder PLZ", fontSize = 14.sp) }

    /**
     * The null content description marks this icon as decorative, so accessibility services skip
     * it and the placeholder text carries the meaning.
     */
    @JvmField
    val searchIcon: @Composable () -> Unit = { Icon(Icons.Default.Search, null, Modifier.size(21.dp)) }

    @JvmField
    val clearSearchIcon: @Composable () -> Unit = { Icon(Icons.Default.Close, "Suche löschen") }

    /**
     * Its 11 sp text is smaller than the default labels here, which suits a compact control; the
     * RowScope receiver lets it be passed straight in as row content.
     */
    @JvmField
    val resetLabel: @Composable RowScope.() -> Unit = { Text("Zurücksetzen", fontSize = 11.sp) }

    @JvmField
    val discoverAllLabel: @Composable RowScope.() -> Unit = { Text("Alle Restaurants entdecken") }

    /**
     * Emits two Text nodes with no wrapping Column, so their arrangement is left to the lazy item
     * that hosts them; the 6 dp top padding on the subtitle sets the gap below the title.
     */
    @JvmField
    val finderHeader: @Composable LazyItemScope.() -> Unit = {
        Text("Dein Restaurant finden", style = androidx.compose.material3.MaterialTheme.typography.titleLarge)
        Text("Kulinarik, Region und Entfernung kombinieren.", color = gildeMuted, modifier = Modifier.padding(top = 6.dp))
    }

    /**
     * Only this section header has 12 dp of top padding; regionHeader has none, so the spacing
     * before each section differs.
     */
    @JvmField
    val cuisineHeader: @Composable LazyItemScope.() -> Unit = {
        Text("Kulinarik", style = androidx.compose.material3.MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 12.dp))
    }

    @JvmField
    val regionHeader: @Composable LazyItemScope.() -> Unit = {
        Text("Kanton / Region", style = androidx.compose.material3.MaterialTheme.typography.titleMedium)
    }

    @JvmField
    val resetFiltersLabel: @Composable RowScope.() -> Unit = { Text("Filter zurücksetzen") }

    @JvmField
    val okLabel: @Composable RowScope.() -> Unit = { Text("OK") }

    @JvmField
    val detailTitle: @Composable () -> Unit = { Text("Gilde") }

    /**
     * The auto-mirrored arrow flips in right-to-left layouts, so "back" keeps pointing toward the
     * start edge.
     */
    @JvmField
    val backIcon: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Zurück") }

    @JvmField
    val shareIcon: @Composable () -> Unit = { Icon(Icons.Default.IosShare, "Restaurant teilen") }

    /**
     * Spacer with weight(1f) is only available inside RowScope; it takes all leftover width, which
     * pins the trailing arrow to the end edge while the calendar icon and label stay at the start.
     */
    @JvmField
    val reserveButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.CalendarMonth, null, Modifier.size(19.dp))
        Spacer(Modifier.width(10.dp))
        Text("Tisch reservieren")
        Spacer(Modifier.weight(1f))
        Icon(Icons.Default.ArrowForward, null, Modifier.size(18.dp))
    }

    /**
     * The gap between icon and label comes from the leading space in the string rather than from a
     * Spacer, and the same pattern repeats in the route, call and account buttons below.
     */
    @JvmField
    val reviewsButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.RateReview, null, Modifier.size(19.dp))
        Text(" Erfahrungen aus der Community")
    }

    @JvmField
    val routeButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Directions, null, Modifier.size(18.dp))
        Text(" Route")
    }

    @JvmField
    val callButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Call, null, Modifier.size(18.dp))
        Text(" Anrufen")
    }

    /**
     * The menu, drinks and website buttons share one layout: the label comes first, followed by a
     * 16 dp north-east arrow.
     */
    @JvmField
    val menuButtonContent: @Composable RowScope.() -> Unit = {
        Text("Speisekarte ansehen")
        Icon(Icons.Default.NorthEast, null, Modifier.size(16.dp))
    }

    @JvmField
    val drinksButtonContent: @Composable RowScope.() -> Unit = {
        Text("Getränkekarte ansehen")
        Icon(Icons.Default.NorthEast, null, Modifier.size(16.dp))
    }

    @JvmField
    val websiteButtonContent: @Composable RowScope.() -> Unit = {
        Text("Website des Restaurants")
        Icon(Icons.Default.NorthEast, null, Modifier.size(16.dp))
    }

    @JvmField
    val memoryTitle: @Composable () -> Unit = { Text("Was möchtest du dir merken?") }

    /**
     * These icons have no size modifier, so they take the Material 3 default of 24 dp and come out
     * larger than the 18 to 19 dp icons on the detail buttons.
     */
    @JvmField
    val walletButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.CardGiftcard, null)
        Text(" Meine Gilde-Karten")
    }

    @JvmField
    val membersButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Groups, null)
        Text(" Mitgliederbereich & Shop")
    }

    @JvmField
    val inquiryButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.MailOutline, null)
        Text(" Geschäftsstelle kontaktieren")
    }

    @JvmField
    val preferencesButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.NotificationsNone, null)
        Text(" Benachrichtigungen & Newsletter")
    }

    @JvmField
    val logoutLabel: @Composable RowScope.() -> Unit = { Text("Abmelden") }

    @JvmField
    val emailLoginLabel: @Composable RowScope.() -> Unit = { Text("Mit E-Mail-Code anmelden") }

    /**
     * Background is applied before padding, so the rounded 20 dp pill fills the padded area;
     * reversing the two would shrink the colored shape to the bare text bounds.
     */
    @JvmField
    val allCantonsLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Alle Kantone zeigen",
            color = gildeBlue,
            modifier = Modifier
                .background(gildeGlass, RoundedCornerShape(20.dp))
                .padding(horizontal = 18.dp, vertical = 10.dp)
        )
    }
}
