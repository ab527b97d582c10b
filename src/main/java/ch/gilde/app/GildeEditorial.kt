/*
 * Shows the magazine screen: a searchable list of articles read from an asset file and, once one
 * is chosen, its title line, paragraphs and featured restaurants. The chosen article lives in the
 * caller's selected state, so setting that to null returns to the list. The back handler and the
 * top bar's button both clear a selection before falling back to onBack. The query is saveable
 * state capped at 80 characters and filters the articles on every recomposition. The top-level
 * composable lambdas serve as slot content for list items, the search field and the bar.
 */
package ch.gilde.app

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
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

internal val editorialBackIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Zurück")
}

/**
 * Header item of the list view: gold label, serif headline over two lines, then a muted subtitle.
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

internal val editorialSearchIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Search, contentDescription = null)
}

internal val editorialFootnoteItem: @Composable LazyItemScope.() -> Unit = {
    Text(
        "Redaktionelle Auswahl · Stand 21. Oktober 2026. Inhalte auch offline lesbar.",
        color = gildeMuted,
        style = MaterialTheme.typography.bodySmall,
    )
}

/** The articles of assets/articles.json; an unreadable file gives none. */
internal fun gildeArticles(context: Context): List<GildeArticle> = runCatching {
    // Any failure, such as a missing asset or JSON that does not decode, is caught by runCatching
    // and yields an empty list. use closes the reader either way.
    json.decodeFromString<List<GildeArticle>>(context.assets.open("articles.json").bufferedReader().use { it.readText() })
}.getOrDefault(emptyList())

/** Title, category or text contain the query; a blank query matches every article. */
internal fun GildeArticle.matches(query: String): Boolean =
    query.isBlank() || (listOf(title, category) + paragraphs).any { it.contains(query.trim(), ignoreCase = true) }

/** The articles, searchable; one opens with its text and the restaurants it features. */
@Composable
fun GildeEditorialScreen(
    vm: GildeModel,
    selected: MutableState<GildeArticle?>,
    restaurant: MutableState<Restaurant?>,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Without keys, the asset is read once while this screen stays in composition, not on each
    // recomposition.
    val articles = remember { gildeArticles(context) }
    // Only the query is saved here; which article is open is kept by the caller's selected state.
    var query by rememberSaveable { mutableStateOf("") }
    val article = selected.value
    // First press closes an open article, the next one leaves the screen; the navigation icon
    // below applies the same rule.
    BackHandler { if (article != null) selected.value = null else onBack() }
    Column(modifier.fillMaxSize()) {
        TopAppBar(
            title = { Text(article?.category ?: "Magazin") },
            navigationIcon = { IconButton(onClick = { if (article != null) selected.value = null else onBack() }, content = editorialBackIcon) },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = gildeGlass),
        )
        if (article != null) {
            // Keeps the article's id order and drops ids with no restaurant in vm.restaurants. For
            // example, ids [3, 9] with only 3 present give one entry, and a repeated id gives
            // repeated entries.
            val featured = article.restaurantIds.mapNotNull { id -> vm.restaurants.firstOrNull { it.id == id } }
            // Built from the same paragraph list whose indices the paragraph items below pass to
            // Content.
            val text = GildeGuideItemText(article.paragraphs)
            LazyColumn(contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                item {
                    Text(article.title, color = gildeBlue, fontFamily = FontFamily.Serif, fontSize = 30.sp, lineHeight = 35.sp)
                    Text("${article.author} · ${article.published} · ${article.readMinutes} Min. · ${article.source}", color = gildeMuted, style = MaterialTheme.typography.bodySmall)
                }
                // One item per paragraph index, each drawn by the text helper's Content.
                items(article.paragraphs.size) { with(text) { Content(it) } }
                // Each restaurant item gets the whole featured list, its index and the shared
                // restaurant state.
                items(featured.size) { GildeRestaurantItem(featured, restaurant, it) }
            }
        } else {
            // Recomputed on each recomposition; a blank query keeps every article, in file order.
            val found = articles.filter { it.matches(query) }
            LazyColumn(contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                item(content = editorialLabelItem)
                item {
                    // The change handler keeps only the first 80 characters, so pasting 100
                    // characters stores 80.
                    OutlinedTextField(
                        query,
                        { query = it.take(80) },
                        Modifier.fillMaxWidth(),
                        placeholder = editorialSearchPlaceholder,
                        leadingIcon = editorialSearchIcon,
                        singleLine = true,
                    )
                }
                // Items are keyed through GildeItemKey from each article's id, and the cast
                // expects found to hold only GildeArticle values.
                items(found.size, key = GildeItemKey({ (it as GildeArticle).id }, found)) { GildeArticleItem(found, selected, it) }
                // Shown between the search field and the footnote only when the filter leaves no
                // article.
                if (found.isEmpty()) item { Text("Kein Artikel gefunden.", color = gildeMuted) }
                item(content = editorialFootnoteItem)
            }
        }
    }
}
