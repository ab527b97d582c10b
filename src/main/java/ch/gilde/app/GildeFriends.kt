/*
 * Shows a screen where a signed-in user applies to join the guild, reading and writing the
 * "gilde_friend_applications" table through the model's Supabase client. Form fields, application
 * status, notice text and a busy flag live in local Compose state. An effect keyed on vm.userId
 * loads any existing status, and the send button inserts a new row. A known status replaces the
 * form with a status card, a missing user id shows a sign-in hint, and failures appear as a notice
 * at the end of the list.
 */
package ch.gilde.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.query.Columns

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

@Composable
fun GildeFriends(vm: GildeModel, onBack: () -> Unit, modifier: Modifier = Modifier) {
    val scope = rememberCoroutineScope()
    var firstName by remember { mutableStateOf("") }
    var lastName by remember { mutableStateOf("") }
    var postalCode by remember { mutableStateOf("") }
    var city by remember { mutableStateOf("") }
    var message by remember { mutableStateOf("") }
    // Keyed on vm.userId, so a change of user discards the previous status before the effect below
    // reloads it.
    var status by remember(vm.userId) { mutableStateOf<String?>(null) }
    var notice by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }

    // Reruns whenever vm.userId changes; with no client or no user id it returns without loading,
    // which leaves status null.
    LaunchedEffect(vm.userId) {
        val client = vm.client ?: return@LaunchedEffect
        val userId = vm.userId ?: return@LaunchedEffect
        val result = runCatching {
            client.from("gilde_friend_applications")
                .select(Columns.list("status")) { filter { eq("user_id", userId) } }
                .decodeList<FriendApplication>()
        }
        // Only the first returned row counts; an empty result keeps status null, so the form is
        // shown.
        result.onSuccess { status = it.firstOrNull()?.status }
        // Cancellation is rethrown so that leaving the screen or switching user stops the load
        // instead of showing it as a load failure.
        result.onFailure { if (it is CancellationException) throw it; notice = "Der Antragsstatus konnte nicht geladen werden." }
    }

    // The system back gesture calls the same onBack as the top-bar icon.
    BackHandler(onBack = onBack)
    Column(
        modifier = modifier.fillMaxSize().background(gildeBackground),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        TopAppBar(
            title = { Text("Gilde werden") },
            navigationIcon = { IconButton(onClick = onBack) { Text("‹", style = MaterialTheme.typography.headlineMedium) } },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = gildeGlass),
        )
        LazyColumn(contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(18.dp)) {
            item {
                Text("Es geht nicht um einen Vorteil, sondern um ein verbindliches Beziehungsnetzwerk.", color = gildeInk, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.headlineSmall)
            }
            item { Text("Ein Gildemeister unserer Gesellschaft klärt mit dir, ob die Philosophie passt, welche Rolle sinnvoll wäre und ob eine Gilde bereits existiert.", color = gildeMuted) }
            // The items are chosen in order: a known status shows its card, otherwise a missing
            // user id shows the sign-in hint, otherwise the form.
            status?.let {
                item {
                    Card(colors = CardDefaults.cardColors(containerColor = gildeGlass)) {
                        // Only the exact value "submitted" gives the received text; any other
                        // status value reads as being processed.
                        Text(if (it == "submitted") "Dein Antrag ist eingegangen." else "Dein Antrag wird bearbeitet.", modifier = Modifier.fillMaxWidth().padding(20.dp), color = gildeBlue, fontWeight = FontWeight.SemiBold)
                    }
                }
            } ?: if (vm.userId == null) item { GildeNotice("Für den Antrag ist ein Anmeldecode erforderlich. Bitte nutze den Mitgliederzugang.") } else item {
                Card(colors = CardDefaults.cardColors(containerColor = gildeGlass)) {
                    Column(Modifier.fillMaxWidth().padding(20.dp), verticalArrangement = Arrangement.spacedBy(13.dp)) {
                        Text("Dein Antrag", color = gildeInk, style = MaterialTheme.typography.titleLarge)
                        // take(100) trims every edit, so pasting a longer name keeps only its
                        // first 100 characters; the other fields cap at 12, 100 and 1000.
                        OutlinedTextField(firstName, { firstName = it.take(100) }, label = { Text("Vorname") }, modifier = Modifier.fillMaxWidth())
                        OutlinedTextField(lastName, { lastName = it.take(100) }, label = { Text("Nachname") }, modifier = Modifier.fillMaxWidth())
                        OutlinedTextField(postalCode, { postalCode = it.take(12) }, label = { Text("Postleitzahl") }, modifier = Modifier.fillMaxWidth())
                        OutlinedTextField(city, { city = it.take(100) }, label = { Text("Ort") }, modifier = Modifier.fillMaxWidth())
                        OutlinedTextField(message, { message = it.take(1000) }, label = { Text("Kurze Nachricht") }, modifier = Modifier.fillMaxWidth(), minLines = 2)
                        Button(
                            onClick = {
                                scope.launch {
                                    val client = vm.client ?: return@launch
                                    val userId = vm.userId ?: return@launch
                                    // Set only after both null checks, so a missing client or user
                                    // id ends the launch without ever marking the button busy.
                                    busy = true
                                    runCatching {
                                        // The values are trimmed here, while the enable rule below
                                        // measures the untrimmed fields.
                                        client.from("gilde_friend_applications").insert(
                                            listOf(NewFriendApplication(userId, firstName.trim(), lastName.trim(), postalCode.trim(), city.trim(), message.trim()))
                                        )
                                    }.onSuccess { status = "submitted"; notice = null }.onFailure { notice = "Der Antrag konnte nicht gesendet werden. Bitte bestätige deine E-Mail und versuche es erneut." }
                                    // Runs after both success and failure, so the button becomes
                                    // usable again either way.
                                    busy = false
                                }
                            },
                            enabled = !busy && firstName.isNotBlank() && lastName.isNotBlank() && postalCode.length >= 4 && city.length >= 2,
                        ) { Text(if (busy) "Wird gesendet …" else "Antrag senden") }
                        Text("Die Geschäftsstelle prüft deinen Antrag und meldet sich zur Aufnahme und zum Mitgliederbeitrag. Das Absenden schliesst noch keine Mitgliedschaft ab.", color = gildeMuted, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
            // A later successful submit clears the notice.
            notice?.let { item { Text(it, color = gildeBlue) } }
        }
    }
}
