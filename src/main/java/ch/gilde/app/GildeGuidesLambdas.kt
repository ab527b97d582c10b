/*
 * Stores fixed Compose UI fragments (icons, labels, a header, a note and a card body) as lambda
 * values with hard-coded German text, for screens in this package to pass into slot parameters.
 * Because they are fields of an object, each lambda is created once and the same instance is
 * reused on every recomposition. The receiver type of each lambda (none, LazyItemScope, RowScope
 * or ColumnScope) decides which kind of slot it can fill.
 */
package ch.gilde.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal object GildeGuidesLambdas {
  /**
   * The list, reader and assembly back icons are identical, and each sets a content description so
   * screen readers can announce it.
   */
  internal val listBackIcon: @Composable () -> Unit = {
    Icon(
      Icons.AutoMirrored.Filled.ArrowBack,
      "Zurück"
    )
  }

  internal val earlierIssuesHeader: @Composable LazyItemScope.() -> Unit = {
    Text(
      "Frühere Ausgaben",
      modifier = Modifier.padding(top = 8.dp),
      style = MaterialTheme.typography.titleLarge
    )
  }

  /**
   * The muted colour marks this as secondary text, as on the last line of the assembly card.
   */
  internal val offlineNote: @Composable LazyItemScope.() -> Unit = {
    Text(
      "PDFs werden bei Bedarf geladen und danach auf diesem Gerät gespeichert. Die neuesten Magazin-Ausgaben sind bereits offline verfügbar.",
      color = gildeMuted,
      style = MaterialTheme.typography.bodySmall
    )
  }

  internal val readerBackIcon: @Composable () -> Unit = {
    Icon(
      Icons.AutoMirrored.Filled.ArrowBack,
      "Zurück"
    )
  }

  /**
   * The RowScope receiver matches content slots that lay out their children in a row, such as a
   * Material 3 Button's.
   */
  internal val retryLabel: @Composable RowScope.() -> Unit = {
    Text(
      "Erneut versuchen"
    )
  }

  internal val previousPageLabel: @Composable RowScope.() -> Unit = {
    Text(
      "Zurück"
    )
  }

  internal val nextPageLabel: @Composable RowScope.() -> Unit = {
    Text(
      "Weiter"
    )
  }

  internal val assemblyTitle: @Composable () -> Unit = {
    Text(
      "Generalversammlung"
    )
  }

  internal val assemblyBackIcon: @Composable () -> Unit = {
    Icon(
      Icons.AutoMirrored.Filled.ArrowBack,
      "Zurück"
    )
  }

  /**
   * The ColumnScope receiver only fits a slot that already arranges content in a column, and the
   * inner Column adds 20 dp padding and 8 dp gaps between the three texts.
   */
  internal val assemblyCardContent: @Composable ColumnScope.() -> Unit = {
    Column(
      modifier = Modifier.padding(20.dp),
      verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
      Text(
        "Nächste GV",
        fontWeight = FontWeight.Bold
      )
      Text(
        "19. April 2027 · Locarno, Tessin",
        style = MaterialTheme.typography.titleMedium
      )
      Text(
        "Programm und Anmeldung werden veröffentlicht, sobald die Geschäftsstelle sie bestätigt.",
        color = gildeMuted
      )
    }
  }

  internal val readReportLabel: @Composable RowScope.() -> Unit = {
    Text(
      "Bericht in der App lesen"
    )
  }
}
