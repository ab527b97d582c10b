package ch.gilde.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.text.DateFormat
import java.util.Date

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun BoncardPanel(card: GiftCard, model: GildeModel, onRestaurant: (Restaurant) -> Unit, modifier: Modifier = Modifier) {
    // Keyed on card.id, so switching cards drops the previous card's balance, error and tab state.
    var balance by remember(card.id) { mutableStateOf<CardBalance?>(null) }
    var fetchedAt by remember(card.id) { mutableStateOf<String?>(null) }
    var error by remember(card.id) { mutableStateOf<String?>(null) }
    // Bumping this changes the key below, so BoncardSurface is recreated and its balance query
    // starts over.
    var returnKey by remember(card.id) { mutableIntStateOf(0) }
    var showWebBalance by remember(card.id) { mutableStateOf(false) }
    var showHistory by remember(card.id) { mutableStateOf(false) }
    Column(modifier = modifier) {
        val contentPadding = 20.dp
        val boncardShape = RoundedCornerShape(24.dp)
        Column(modifier = Modifier.padding(horizontal = contentPadding, vertical = 12.dp).fillMaxWidth().background(gildeBlue, boncardShape).padding(24.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            CompositionLocalProvider(LocalContentColor provides Color.White) {
                Text(card.name, style = MaterialTheme.typography.titleMedium)
                // takeLast returns the whole number if it has fewer than four characters.
                Text("•••• ${card.number.takeLast(4)}", style = MaterialTheme.typography.bodySmall)
                Text("VERFÜGBARES GUTHABEN", style = MaterialTheme.typography.labelMedium)
                // Adds "CHF " only when the reported balance lacks it. Without a balance, the text
                // reads as still loading until an error arrives.
                Text(balance?.balance?.let { if (it.contains("CHF")) it else "CHF $it" } ?: if (error == null) "Saldo wird abgefragt …" else "Saldo nicht verfügbar", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                fetchedAt?.let { Text("Abgerufen $it · Boncard", style = MaterialTheme.typography.labelSmall) }
                balance?.let { Text("Gültig bis: ${it.validity} · ${it.status}", style = MaterialTheme.typography.bodySmall) }
                error?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top, modifier = Modifier.padding(horizontal = contentPadding)) {
            // Clearing the balance makes showWeb true again, so the surface is visible while the
            // new query runs.
            OutlinedButton(
                onClick = {
                balance = null
                fetchedAt = null
                error = null
                showWebBalance = false
                returnKey += 1
            }, content = {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.Refresh, contentDescription = null, modifier = Modifier.size(16.dp))
                Text("Saldo aktualisieren")
            }
        })
            TextButton(onClick = { showWebBalance = !showWebBalance }) { Text(if (showWebBalance) "Ausblenden" else "Boncard anzeigen") }
        }
        Row(modifier = Modifier.padding(horizontal = contentPadding), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            FilterChip(selected = !showHistory, onClick = { showHistory = false }, label = { Text("Karte") })
            FilterChip(selected = showHistory, onClick = { showHistory = true }, label = { Text("Reservationen") })
        }
        // The web surface shows while no balance has arrived, or when the user asks for it, but
        // never on the reservations tab.
        val showWeb = !showHistory && (balance == null || showWebBalance)
        // The surface stays composed while hidden (1 dp high) so a running balance query is kept.
        key(card.id, returnKey) {
            val boncardNumber = card.number
            // A successful balance clears any earlier error. An error keeps the last balance, so
            // the old amount stays on screen next to the message.
            BoncardSurface(boncardNumber, onBalance = {
                balance = it
                error = null
                fetchedAt = DateFormat.getTimeInstance().format(Date())
            }, onError = {
                error = it
            }, modifier = (if (showWeb) Modifier.weight(1f) else Modifier.height(1.dp)).fillMaxWidth()) }
        if (showHistory) BoncardHistory(card, model, onRestaurant, Modifier.weight(1f))
        else if (!showWeb) {
            Text("Saldo direkt von Boncard. Eine Kartenzahlung oder Reservation erfolgt separat beim Restaurant.", modifier = Modifier.padding(contentPadding), color = gildeMuted, style = MaterialTheme.typography.bodySmall)
            // Takes the remaining height, as the web surface or history would otherwise.
            Spacer(Modifier.weight(1f))
        }
    }
}
