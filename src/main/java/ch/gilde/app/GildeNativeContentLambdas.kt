/*
 * Holds stateless composable lambdas as top-level values, so each one is created once and the same
 * instance is passed to any slot that uses it. The receiver type decides which slot each fits:
 * RowScope for row-based content such as a Button's, LazyItemScope for a lazy list item, and none
 * for label or icon slots.
 */
package ch.gilde.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val plusButtonLabel: @Composable RowScope.() -> Unit = {
    Text(text = "+")
}

/**
 * Draws the same arrow with the same content description as backIcon.
 */
internal val secondBackIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = "Zurück",
    )
}

/**
 * Uses the Unicode minus sign rather than an ASCII hyphen.
 */
internal val minusButtonLabel: @Composable RowScope.() -> Unit = {
    Text(text = "\u2212")
}

/**
 * No progress value is passed, so the spinner is indeterminate and keeps turning until the item is
 * removed.
 */
internal val loadingItem: @Composable LazyItemScope.() -> Unit = {
    CircularProgressIndicator()
}

internal val noteFieldLabel: @Composable () -> Unit = {
    Text(text = "Hinweis (optional)")
}

internal val openPartnerWebsiteLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Partnerwebsite in der App \u00f6ffnen")
}

internal val backIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = "Zurück",
    )
}
