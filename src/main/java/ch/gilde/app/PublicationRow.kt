/*
 * Draws the row at index of a lazy list whose items are rows of guide documents. Each document
 * becomes a rounded glass card with its cover, its edition and a label inviting the reader to read
 * it in the app. Tapping a card passes that document to onOpen. The cards share the row width by
 * equal weights, so a row of any size splits evenly.
 */
package ch.gilde.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

@Composable
fun LazyItemScope.PublicationRow(
    items: List<List<GuideDocument>>,
    index: Int,
    onOpen: (GuideDocument) -> Unit,
) {
    // An index outside items throws here.
    val rowDocuments = items[index]
    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Each card gets weight 1, so two documents take half the width each. Because clickable
        // comes before padding, the padded border of a card is tappable too.
        rowDocuments.forEach { document ->
            Column(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(16.dp))
                    .background(gildeGlass)
                    .clickable { onOpen(document) }
                    .padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // The cover fills the card width at a fixed 175 dp height, so the covers in a row
                // line up.
                PublicationCover(
                    document = document,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(175.dp),
                )
                // maxLines = 1 keeps every edition title to a single line.
                Text(document.edition, maxLines = 1, style = MaterialTheme.typography.titleMedium)
                Text("In der App lesen  →", color = gildeBlue, style = MaterialTheme.typography.labelMedium)
            }
        }
        // A lone document keeps half the row width
        if (rowDocuments.size == 1) Spacer(Modifier.weight(1f))
    }
}
