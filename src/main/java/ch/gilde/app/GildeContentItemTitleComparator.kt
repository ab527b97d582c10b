/*
 * Orders content items by title using compareValues, which applies natural ordering.
 */
package ch.gilde.app

import kotlin.comparisons.compareValues

private class GildeContentItemTitleComparator : Comparator<GildeContentItem> {
    override fun compare(
        first: GildeContentItem,
        second: GildeContentItem,
    ) = compareValues(first.title, second.title)
}
