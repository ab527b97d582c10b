/*
 * Shows the redemption history of one gift card and unlocks it by sending the card's CVC for
 * verification. The composable keeps per-card state for the entries, a status string, a paging
 * flag, a busy flag, the CVC input and an error text, and renders one section chosen by that
 * status. loadCardHistory calls the boncard_card_history RPC with an offset and writes the
 * returned status, entries and has_more into that state. verifyCard invokes the verification
 * function and then reloads through loadCardHistory. Both share the busy flag: loadCardHistory
 * returns early while it is set, and every action button is disabled while it is set.
 */
package ch.gilde.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import io.github.jan.supabase.functions.functions
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.rpc
import io.ktor.client.request.setBody
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

@Composable
fun BoncardHistory(
    card: GiftCard,
    vm: GildeModel,
    onRestaurant: (Restaurant) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Every piece of state is keyed on card.id, so switching to another card starts again from an
    // empty list and the "loading" status instead of showing the previous card's data.
    val entries = remember(card.id) { mutableStateOf<List<CardHistoryEntry>>(emptyList()) }
    // The body compares this with "loading", "not_requested", "pending", "rejected" and
    // "verified". Any other value from the server renders only the header and any error text.
    val status = remember(card.id) { mutableStateOf("loading") }
    val hasMore = remember(card.id) { mutableStateOf(false) }
    val busy = remember(card.id) { mutableStateOf(false) }
    val cvc = remember(card.id) { mutableStateOf("") }
    val issue = remember(card.id) { mutableStateOf<String?>(null) }
    // This scope belongs to the composition, so launched loads outlive restarts of the effect
    // below.
    val scope = rememberCoroutineScope()

    // Restarts when the card or the signed-in user changes, including sign-in and sign-out.
    LaunchedEffect(card.id, vm.userId) {
        // Clearing first keeps one user's entries from staying on screen while the next user's
        // load is pending.
        entries.value = emptyList()
        status.value = "loading"
        // When signed out nothing is loaded and the status stays "loading". The sign-in hint still
        // shows, because the userId check is the first branch of the when below.
        if (vm.userId != null) {
            // The load runs in the composition scope, not this effect's scope, so restarting the
            // effect does not cancel a load in flight: this waits for it to end (loadCardHistory
            // drops its result when the user has changed), then loads for the new user.
            snapshotFlow { busy.value }.first { !it }
            // Loads the first page with reset, so the offset is 0 and the list is replaced.
            loadCardHistory(vm, scope, busy, card, entries, status, hasMore, issue, reset = true)
        }
    }

    Column(
        modifier.verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            Text("Deine Einlösungen", color = gildeBlue, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            // Manual refresh is offered only once the card is verified. The pending state has its
            // own button.
            if (status.value == "verified") {
                IconButton(
                    onClick = { loadCardHistory(vm, scope, busy, card, entries, status, hasMore, issue, reset = true) },
                    enabled = !busy.value,
                ) { Icon(Icons.Default.Refresh, contentDescription = "Historie aktualisieren") }
            }
        }

        when {
            // Branches are tried in order, so being signed out hides every status-specific
            // section.
            vm.userId == null -> Text(
                "Melde dich im Profil an, um deine private Kartenhistorie freizuschalten.",
                color = gildeMuted,
            )
            // The spinner needs both conditions. If the first load fails, the status stays
            // "loading" with busy false, so no branch renders a body and only the error text and
            // retry button appear.
            status.value == "loading" && busy.value -> CircularProgressIndicator()
            status.value == "not_requested" -> {
                Text(
                    "Für die private Umsatzhistorie benötigen wir die Kartenrückseite mit dem dreistelligen CVC. Das Guthaben kannst du weiterhin ohne Freischaltung abfragen.",
                    color = gildeMuted,
                )
                OutlinedTextField(
                    value = cvc.value,
                    onValueChange = { value -> cvc.value = value.filter { it in '0'..'9' }.take(3) },
                    label = { Text("CVC") },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    visualTransformation = PasswordVisualTransformation(),
                )
                // Enabled only with exactly three digits and no request running.
                Button(
                    onClick = { verifyCard(vm, scope, busy, card, cvc, entries, status, hasMore, issue) },
                    enabled = cvc.value.length == 3 && !busy.value,
                ) { Text("Historie freischalten") }
                Text(
                    "Der CVC wird nur für die Prüfanfrage verarbeitet und nicht im Klartext gespeichert. Die Freischaltung folgt nach der Kartenprüfung.",
                    color = gildeMuted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            status.value == "pending" -> {
                Text("Kartenprüfung läuft", fontWeight = FontWeight.Bold)
                Text(
                    "Nach Bestätigung deiner Karte erscheinen Datum, Betrag und Restaurant der Einlösungen.",
                    color = gildeMuted,
                )
                // Re-polls the server so the screen can move on to verified or rejected once the
                // check finishes.
                OutlinedButton(
                    onClick = { loadCardHistory(vm, scope, busy, card, entries, status, hasMore, issue, reset = true) },
                    enabled = !busy.value,
                ) { Text("Status aktualisieren") }
            }
            status.value == "rejected" -> {
                Text("Karte konnte nicht bestätigt werden", fontWeight = FontWeight.Bold)
                Text("Bitte wende dich mit deiner Karte an die Gilde.", color = gildeMuted)
            }
            status.value == "verified" -> {
                // A verified card with no entries shows this hint instead of a list.
                if (entries.value.isEmpty()) {
                    Text(
                        "Für diese Karte liegen noch keine importierten Einlösungen vor. Buchungen erscheinen nach dem nächsten Boncard-Import.",
                        color = gildeMuted,
                    )
                }
                // Each entry's restaurant_id is matched against the model's loaded restaurants. If
                // there is no id or no match, restaurant stays null and the card is not tappable.
                entries.value.forEach { entry ->
                    val restaurant = entry.restaurant_id?.let { id ->
                        vm.restaurants.firstOrNull { it.id == id }
                    }
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .background(gildeGlass, RoundedCornerShape(16.dp))
                            .then(
                                if (restaurant != null) {
                                    // Tapping opens the matched restaurant. Unmatched entries get
                                    // the plain Modifier and ignore taps.
                                    Modifier.clickable { onRestaurant(restaurant) }
                                } else {
                                    Modifier
                                }
                            )
                            .padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                            Text(entry.dateLabel, color = gildeMuted, style = MaterialTheme.typography.bodySmall)
                            // Prefixes a minus sign because each entry is a redemption taken off
                            // the card.
                            Text("−${entry.amountLabel}", color = gildeBlue, fontWeight = FontWeight.Bold)
                        }
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                            // Uses the matched restaurant's name first, then the entry's own
                            // restaurant text if it is not blank, and otherwise the generic label.
                            Text(restaurant?.name ?: entry.restaurant.takeIf { it.isNotBlank() } ?: "Einlösung", fontWeight = FontWeight.SemiBold)
                            if (restaurant != null) {
                                Icon(Icons.Default.ChevronRight, contentDescription = "Restaurant ansehen", tint = gildeBlue)
                            }
                        }
                    }
                }
                // Shown while the server reports more rows. Each tap appends the next page after
                // the rows already loaded.
                if (hasMore.value) {
                    OutlinedButton(
                        onClick = { loadCardHistory(vm, scope, busy, card, entries, status, hasMore, issue, reset = false) },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !busy.value,
                    ) { Text(if (busy.value) "Lädt …" else "Weitere Einlösungen") }
                }
                Text(
                    "Umsätze stammen aus dem letzten Boncard-Import. Der Saldo oben wird separat live abgefragt.",
                    color = gildeMuted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }

        // The error and its retry button appear under any status, including a failed first load.
        issue.value?.let {
            Text(it, color = MaterialTheme.colorScheme.error)
            TextButton(onClick = { loadCardHistory(vm, scope, busy, card, entries, status, hasMore, issue, reset = true) }, enabled = !busy.value) {
                Text("Erneut versuchen")
            }
        }
    }
}

/**
 * Fetches one page of history for the card and merges it into the shared state. With reset the
 * list is replaced from offset 0. Otherwise the page is appended after the entries already shown.
 */
private fun loadCardHistory(
    model: GildeModel,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    card: GiftCard,
    entries: MutableState<List<CardHistoryEntry>>,
    status: MutableState<String>,
    hasMore: MutableState<Boolean>,
    issue: MutableState<String?>,
    reset: Boolean,
) {
    // Without a client or a signed-in user it returns at once and leaves busy untouched.
    val client = model.client ?: return
    val user = model.userId ?: return
    // A second call while one is running is dropped rather than queued, so tapping refresh during
    // a load does nothing.
    if (busy.value) return
    busy.value = true
    scope.launch {
        // The user id is captured before the call. If it has changed by the time the result
        // arrives, both success and failure are discarded, but busy is still cleared below.
        runCatching {
            // The offset is the count already loaded: with 20 entries shown, the next request asks
            // from offset 20.
            val offset = if (reset) 0 else entries.value.size
            client.postgrest.rpc(
                "boncard_card_history",
                CardHistoryQuery(card.id, offset),
            ).decodeAs<CardHistoryPage>()
        }.takeIf { model.userId == user }?.onSuccess { page ->
            status.value = page.status
            // Appending relies on the server returning rows in a stable order. Otherwise pages
            // could overlap or skip rows.
            entries.value = if (reset) page.entries else entries.value + page.entries
            hasMore.value = page.has_more
            // A successful load clears any earlier error, including one left by verifyCard.
            issue.value = null
        }?.onFailure {
            // A failure keeps the previous entries and status, so the old list stays visible
            // beneath the error.
            issue.value = "Die Einlösungen konnten nicht geladen werden. Bitte erneut versuchen."
        }
        // Cleared only after the results are written, so the effect's wait on busy resumes once
        // this load has fully applied.
        busy.value = false
    }
}

/**
 * Sends the typed CVC for verification and then reloads the history to pick up the new status. It
 * sets busy without checking it first. The unlock button is disabled while busy is set.
 */
private fun verifyCard(
    model: GildeModel,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    card: GiftCard,
    cvc: MutableState<String>,
    entries: MutableState<List<CardHistoryEntry>>,
    status: MutableState<String>,
    hasMore: MutableState<Boolean>,
    issue: MutableState<String?>,
) {
    // Without a client it returns before setting busy, so nothing changes on screen.
    val client = model.client ?: return
    busy.value = true
    scope.launch {
        // On success the CVC is cleared and the history is loaded again, which brings the new
        // status and clears an earlier error.
        val started = runCatching { client.functions.invoke("boncard-verify-card") { setBody(client.boncardVerifyPayload(card, cvc.value)) } }
            .onSuccess { cvc.value = "" }
            .onFailure {
                // Putting the status back to "not_requested" keeps the CVC form visible so the
                // user can retry.
                status.value = "not_requested"
                issue.value = "Die Kartenprüfung konnte nicht gestartet werden. Bitte erneut versuchen."
            }.isSuccess
        // Busy must be cleared before the reload, because loadCardHistory returns at once while it
        // is still set.
        busy.value = false
        // Reloads only after a successful start. A failed start keeps the form and the error as
        // they are.
        if (started) loadCardHistory(model, scope, busy, card, entries, status, hasMore, issue, reset = true)
    }
}
