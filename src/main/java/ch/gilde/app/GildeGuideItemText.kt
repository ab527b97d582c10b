/*
 * Renders the string at the given index as large body text with a 28 sp line height, inside a lazy
 * list item; an index outside the list throws.
 */
package ch.gilde.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal class GildeGuideItemText(
    private val items: List<String>
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        Text(
            items[index],
            style = MaterialTheme.typography.bodyLarge,
            lineHeight = 28.sp
        )
    }
}
