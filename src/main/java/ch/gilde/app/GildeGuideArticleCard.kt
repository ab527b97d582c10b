/*
 * Builds the tappable card for one article in the editorial list. articleCardContent wraps a
 * private card object into a ColumnScope lambda for the caller. The card stacks a row with
 * category and reading time, then the title, a teaser and a prompt to read. A tap writes the
 * article into the selected state that the caller passes in.
 */
package ch.gilde.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The card keeps no state of its own, and a tap overwrites whatever article the caller's
 * MutableState held before.
 */
private class GildeGuideArticleCard(
    private val article: GildeArticle,
    private val selected: MutableState<GildeArticle?>
) {
    @Composable
    fun ColumnScope.Content() {
        // clickable comes before padding, so the whole card, including its 22 dp inner margin,
        // reacts to taps.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { selected.value = article }
                .padding(22.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // SpaceBetween keeps the category at the left edge and pushes the reading time to the
            // right.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                Text(
                    article.category.uppercase(),
                    style = MaterialTheme.typography.labelSmall,
                    color = gildeBlue
                )
                // For example, readMinutes 4 renders as "4 Min.".
                Text(
                    "${article.readMinutes} Min.",
                    style = MaterialTheme.typography.bodySmall,
                    color = gildeMuted
                )
            }
            Text(
                article.title,
                fontSize = 23.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = (-0.4).sp,
                lineHeight = 29.sp
            )
            // An article with no paragraphs gives null from firstOrNull, and orEmpty turns that
            // into an empty teaser rather than a failure; a long first paragraph is cut off after
            // three lines.
            Text(
                article.paragraphs.firstOrNull().orEmpty(),
                style = MaterialTheme.typography.bodyMedium,
                color = gildeMuted,
                maxLines = 3
            )
            Text(
                "In der App lesen →",
                style = MaterialTheme.typography.labelMedium,
                color = gildeBlue
            )
        }
    }
}

/** The content of an article's card in the editorial list: tapping it selects the article. */
internal fun articleCardContent(
    article: GildeArticle,
    selected: MutableState<GildeArticle?>,
): @Composable ColumnScope.() -> Unit = {
    with(GildeGuideArticleCard(article, selected)) { Content() }
}
