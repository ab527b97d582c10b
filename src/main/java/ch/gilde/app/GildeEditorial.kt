package ch.gilde.app

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * AutoMirrored flips the arrow in right-to-left layouts, so it always points toward the back
 * direction.
 */
internal val editorialBackIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Zurück")
}

/**
 * The LazyItemScope receiver lets this lambda be passed straight as lazy-list item content. Being
 * a top-level val, it is created once and shared by every caller.
 */
internal val editorialLabelItem: @Composable LazyItemScope.() -> Unit = {
    Text("GILDE · SEIT 1954", color = gildeGold, letterSpacing = 1.5.sp, style = MaterialTheme.typography.labelSmall)
    Text(
        "Geschichten.\nGastgeber. Genuss.",
        color = gildeBlue,
        fontSize = 34.sp,
        fontFamily = FontFamily.Serif,
        lineHeight = 38.sp,
        modifier = Modifier.padding(top = 10.dp),
    )
    Text(
        "Aus den Gilde-Küchen. Für deine nächste Entdeckung.",
        color = gildeMuted,
        modifier = Modifier.padding(top = 8.dp),
    )
}

internal val editorialSearchPlaceholder: @Composable () -> Unit = {
    Text("Artikel, Rezept oder Gastgeber")
}

/**
 * A null contentDescription marks the icon as decorative, so screen readers skip it.
 */
internal val editorialSearchIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Search, contentDescription = null)
}

/**
 * The date here is fixed text and does not update on its own.
 */
internal val editorialFootnoteItem: @Composable LazyItemScope.() -> Unit = {
    Text(
        "Redaktionelle Auswahl · Stand 21. Oktober 2026. Inhalte auch offline lesbar.",
        color = gildeMuted,
        style = MaterialTheme.typography.bodySmall,
    )
}
