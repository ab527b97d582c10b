/*
 * Renders one article from the list as a rounded card in a lazy list row, and passes the shared
 * selection state on to the card's content builder.
 */
package ch.gilde.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

@Composable
fun LazyItemScope.GildeArticleItem(
    articles: List<GildeArticle>,
    selected: MutableState<GildeArticle?>,
    index: Int
) {

    // Throws IndexOutOfBoundsException when index is outside articles.
    val article = articles[index]

    Card(
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = gildeGlass),
        content = articleCardContent(article, selected)
    )
}
