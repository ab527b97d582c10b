/*
 * Holds the onboarding and sign-in slot content as top-level composable lambdas, each created once
 * and shared by every caller. The RowScope lambdas lay out their children in a row, as Button
 * content does, and the receiver-less ones fit text field label slots.
 */
package ch.gilde.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Lays out the text, an 8 dp gap and an 18 dp arrow from start to end; the arrow's null content
 * description marks it as decorative, so screen readers announce only "Weiter".
 */
internal val continueButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        text = "Weiter",
        fontWeight = FontWeight.SemiBold,
    )
    Spacer(modifier = Modifier.width(8.dp))
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowForward,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
    )
}

internal val signInButtonLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Anmelden")
}

internal val codeFieldLabel: @Composable () -> Unit = {
    Text(text = "Code aus der E-Mail")
}

internal val emailFieldLabel: @Composable () -> Unit = {
    Text(text = "E-Mail-Adresse")
}

/**
 * Semibold, matching the weight of the "Weiter" text in continueButtonContent.
 */
internal val googleButtonLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "Mit Google fortfahren",
        fontWeight = FontWeight.SemiBold,
    )
}
