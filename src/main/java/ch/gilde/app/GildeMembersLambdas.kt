/*
 * Keeps fixed pieces of Compose UI as lambda values in a singleton object, so each lambda is
 * created once when the object initializes and the same instance is reused at every call site and
 * on every recomposition. Lambdas with a LazyItemScope receiver can only run inside a lazy list
 * item. The no-argument ones fit any composable slot, such as a title, a navigation icon or a text
 * field label. None of them takes parameters or reads state, so what they draw never changes.
 */
package ch.gilde.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Being internal, these lambdas are visible only inside this module.
 */
internal object GildeMembersLambdas {

    internal val title: @Composable () -> Unit = {
        Text(text = "Mitglieder")
    }

    /**
     * The second argument is the content description, which lets screen readers announce an icon
     * that shows no text.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Zurück")
    }

    // Header card with gradient background, crown and welcome texts
    internal val headerCard: @Composable LazyItemScope.() -> Unit = {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    brush = Brush.linearGradient(
                        listOf(
                            gildeBlue,
                            Color(0xFF12394A)
                        )
                    ),
                    shape = RoundedCornerShape(24.dp)
                )
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // A null content description marks the crown as decorative. The tint filter replaces
            // the drawable's own colours with gildeGold.
            Image(
                painter = painterResource(id = R.drawable.gilde_crown),
                contentDescription = null,
                modifier = Modifier
                    .size(42.dp),
                colorFilter = ColorFilter.tint(gildeGold)
            )
            // This is a small bold label with widened letter spacing, placed above the serif
            // headline.
            Text(
                text = "DEINE GILDE",
                color = gildeGold,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.6.sp
            )
            // A 35sp line height over a 30sp font adds spacing between the headline's wrapped
            // lines.
            Text(
                text = "Für Menschen, die Gastfreundschaft leben.",
                color = Color.White,
                fontSize = 30.sp,
                fontFamily = FontFamily.Serif,
                lineHeight = 35.sp
            )
            // An alpha of 0.8 dims the white, so this subtitle reads as secondary to the headline.
            Text(
                text = "Angebote, Partner und dein Gilde-Shop an einem Ort.",
                color = Color.White.copy(alpha = 0.8f),
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }

    /**
     * The 20dp padding on every side keeps the spinner clear of the neighbouring list items.
     */
    internal val loadingItem: @Composable LazyItemScope.() -> Unit = {
        CircularProgressIndicator(
            modifier = Modifier
                .padding(20.dp)
        )
    }

    internal val areaHeader: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "Dein Mitgliederbereich",
            color = gildeInk,
            style = MaterialTheme.typography.titleLarge
        )
    }

    internal val newValueLabel: @Composable () -> Unit = {
        Text(text = "Neuer Wert")
    }

    internal val noteLabel: @Composable () -> Unit = {
        Text(text = "Hinweis (optional)")
    }

    internal val correctionsHeader: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "Meine Änderungen",
            style = MaterialTheme.typography.titleMedium
        )
    }

    /**
     * gildeMuted gives this notice a quieter colour than the gildeInk area header.
     */
    internal val accessRecognisedNote: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "Dein bestehender Mitgliederzugang wurde automatisch erkannt.",
            color = gildeMuted
        )
    }
}
