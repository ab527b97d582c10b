/*
 * Keeps two composable icon lambdas as fields of a singleton object, so each access returns the
 * same lambda instance.
 */
package ch.gilde.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

// Icon contents shared by GildeWebScreen.
object GildeWebScreenLambdas {

	/**
	 * Back-arrow icon, whose content description is the label screen readers announce.
	 */
	internal val backIconLambda: @Composable () -> Unit = {
		Icon(
			imageVector = Icons.Default.ArrowBack,
			contentDescription = "Zurück"
		)
	}

	/**
	 * Close icon, labelled the same way for screen readers.
	 */
	internal val closeIconLambda: @Composable () -> Unit = {
		Icon(
			imageVector = Icons.Default.Close,
			contentDescription = "Schliessen"
		)
	}
}
