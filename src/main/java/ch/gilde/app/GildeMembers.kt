/*
 * Shows the members' area. It asks the backend, through Supabase Postgrest RPCs, whether the
 * signed-in user has member access, and then shows feature tiles, the linked profile, a form for
 * requesting a change to one profile field, and the user's earlier change requests. GildeMembers
 * keeps the screen state in remembered MutableState holders and hands those holders to load, which
 * writes access, corrections, checking and notice. load runs whenever vm.userId changes and again
 * after each submitted correction. Tapping a feature tile stores a (feature, source) pair, and
 * GildeNativeContent then replaces the whole screen until its callback clears the pair.
 */
package ch.gilde.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.LocalOffer
import androidx.compose.material.icons.filled.ShoppingBag
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import io.github.jan.supabase.postgrest.postgrest
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

@Composable
fun GildeMembers(vm: GildeModel, onBack: () -> Unit, modifier: Modifier = Modifier) {
    val scope = rememberCoroutineScope()
    // Each pair maps an RPC field key to its German label. The first key is the initial value of
    // field, and the same list turns keys back into labels for the dropdown button and for the
    // correction rows.
    val fields = remember {
        listOf(
            "first_name" to "Vorname",
            "last_name" to "Nachname",
            "email" to "E-Mail",
            "address" to "Adresse",
            "phone" to "Telefon",
            "restaurant" to "Restaurant",
            "other" to "Weitere Angabe",
        )
    }
    // These holders are keyed on vm.userId, so a user change starts again with null access,
    // checking set to true and no corrections. They are kept as holder objects, not only as
    // delegates, because load needs MutableState instances it can write into from a suspend
    // function.
    val accessState = remember(vm.userId) { mutableStateOf<MemberAccess?>(null) }
    var access by accessState
    val checkingState = remember(vm.userId) { mutableStateOf(true) }
    var checking by checkingState
    val correctionsState = remember(vm.userId) { mutableStateOf<List<MemberCorrection>>(emptyList()) }
    var corrections by correctionsState
    // notice and the form fields are not keyed, so their contents survive a change of userId.
    val noticeState = remember { mutableStateOf<String?>(null) }
    var notice by noticeState
    // When this is non-null, the screen shows the chosen feature instead of the member area. The
    // first value is the feature key, the second the title it came from.
    var pendingFeature by remember { mutableStateOf<Pair<String, String>?>(null) }
    var field by remember { mutableStateOf("first_name") }
    var showMenu by remember { mutableStateOf(false) }
    var value by remember { mutableStateOf("") }
    var note by remember { mutableStateOf("") }
    var saving by remember { mutableStateOf(false) }

    // The effect restarts when userId changes, which cancels a load still running. load rethrows
    // CancellationException, so that cancellation is not turned into an error notice.
    LaunchedEffect(vm.userId) { load(vm, accessState, correctionsState, checkingState, noticeState) }
    // This return comes after every remember call, so the form input and the loaded data are still
    // there when the callback clears pendingFeature. While a feature is open, this screen
    // registers no BackHandler.
    pendingFeature?.let { (feature, source) ->
        GildeNativeContent(vm, feature, source, { pendingFeature = null }, modifier)
        return
    }
    BackHandler(onBack = onBack)

    Column(modifier = modifier.fillMaxSize().background(gildeBackground)) {
        TopAppBar(
            title = {},
            navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Zurück") } },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = gildeGlass),
        )
        LazyColumn(contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            item {
                Text("Mitgliederbereich", style = MaterialTheme.typography.headlineSmall)
            }
            // The spinner is an extra item and does not hide content. During a reload after a
            // submit, load does not clear access, so the profile and the form stay visible under
            // it.
            if (checking) {
                item { CircularProgressIndicator(color = gildeBlue) }
            }
            // A null access counts as not eligible, because null == true is false.
            if (access?.eligible == true) {
                item {
                    Text("Deine Vorteile", style = MaterialTheme.typography.titleMedium)
                }
                item {
                    MemberFeature("Partnerangebote", "Vorteile exklusiv für dich", Icons.Default.LocalOffer) {
                        pendingFeature = "offer" to "Partnerangebote"
                    }
                }
                item {
                    MemberFeature("Gilde-Shop", "Produkte entdecken und anfragen", Icons.Default.ShoppingBag) {
                        pendingFeature = "product" to "Gilde-Shop"
                    }
                }
                item {
                    MemberFeature("Gilde-Partner", "Das Partnernetzwerk", Icons.Default.Groups) {
                        pendingFeature = "partner" to "Gilde-Partner"
                    }
                }
                // An eligible user without a profile gets the "not yet available" text in the else
                // branch instead of the profile and form.
                val profile = access?.profile
                if (profile != null) {
                    item {
                        Card(colors = CardDefaults.cardColors(containerColor = gildeGlass)) {
                            Column(
                                Modifier.fillMaxWidth().padding(18.dp),
                                verticalArrangement = Arrangement.spacedBy(7.dp),
                            ) {
                                Text("✓ Mitgliedschaft verbunden", color = gildeBlue, fontWeight = FontWeight.Bold)
                                Text("${profile.firstName} ${profile.lastName}", style = MaterialTheme.typography.titleLarge)
                                Text(profile.membership, color = gildeMuted)
                                // take(10) keeps the first ten characters. For an ISO-8601
                                // timestamp this is the yyyy-MM-dd part, and a shorter string is
                                // shown whole.
                                Text(
                                    "Datenstand: ${profile.fetchedAt.take(10)}",
                                    color = gildeMuted,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                        }
                    }
                    item {
                        Card(colors = CardDefaults.cardColors(containerColor = gildeGlass)) {
                            Column(
                                Modifier.fillMaxWidth().padding(18.dp),
                                verticalArrangement = Arrangement.spacedBy(12.dp),
                            ) {
                                Text("Meine Mitgliedsdaten aktualisieren", style = MaterialTheme.typography.titleMedium)
                                Text(
                                    "Änderungen werden in der App gespeichert und von der Geschäftsstelle geprüft.",
                                    color = gildeMuted,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                                Box(contentAlignment = Alignment.TopStart) {
                                    OutlinedButton(onClick = { showMenu = true }) {
                                        // first throws if nothing matches. field is only ever set
                                        // from keys of fields, so a match always exists.
                                        Text(fields.first { it.first == field }.second)
                                        Icon(Icons.Default.ArrowDropDown, null)
                                    }
                                    DropdownMenu(expanded = showMenu, onDismissRequest = { showMenu = false }) {
                                        fields.forEach { (key, label) ->
                                            DropdownMenuItem(
                                                text = { Text(label) },
                                                onClick = {
                                                    field = key
                                                    showMenu = false
                                                },
                                            )
                                        }
                                    }
                                }
                                // Input longer than 200 characters is cut silently, including
                                // pasted text. The note below is limited the same way to 1000
                                // characters.
                                OutlinedTextField(
                                    value = value,
                                    onValueChange = { value = it.take(200) },
                                    modifier = Modifier.fillMaxWidth(),
                                    label = { Text("Neuer Wert") },
                                )
                                OutlinedTextField(
                                    value = note,
                                    onValueChange = { note = it.take(1000) },
                                    modifier = Modifier.fillMaxWidth(),
                                    label = { Text("Begründung (optional)") },
                                    minLines = 2,
                                )
                                // saving disables the button from the tap until the reload
                                // finishes, which prevents a second submit of the same change.
                                Button(
                                    enabled = !saving && value.isNotBlank(),
                                    onClick = {
                                        scope.launch {
                                            saving = true
                                            // This runCatching also catches a null client (from
                                            // the !!) and any cancellation, and both end up as the
                                            // failure message. load, by contrast, rethrows
                                            // cancellation.
                                            notice = runCatching {
                                                vm.client!!.postgrest.rpc(
                                                    "fairgate_submit_correction",
                                                    buildJsonObject {
                                                        put("requested_field", field)
                                                        put("proposed_value", value)
                                                        put("request_reason", note)
                                                    },
                                                )
                                            }.map {
                                                // The inputs are cleared only on success, so after a
                                                // failure the user can try again without typing
                                                // everything a second time.
                                                value = ""
                                                note = ""
                                                "Änderung wurde übermittelt."
                                            }.getOrElse { "Die Änderung konnte nicht gespeichert werden. Bitte erneut versuchen." }
                                            // The reload fetches the new request into the list. If
                                            // the reload fails, its own message replaces the
                                            // success or failure text set just before.
                                            load(vm, accessState, correctionsState, checkingState, noticeState)
                                            saving = false
                                        }
                                    },
                                ) { Text(if (saving) "Wird gespeichert …" else "Änderung speichern") }
                            }
                        }
                    }
                    if (corrections.isNotEmpty()) {
                        item {
                            Text("Meine Änderungsanfragen", style = MaterialTheme.typography.titleMedium)
                        }
                    }
                    // Each request becomes its own lazy item, and no keys are given. The headline
                    // above appears only when the list is not empty.
                    for (correction in corrections) {
                        item {
                            // A field key missing from fields is shown as the generic label
                            // "Angabe" instead of failing.
                            val label = fields.firstOrNull { it.first == correction.field }?.second ?: "Angabe"
                            // Only "pending" and "approved" have their own labels. Any other
                            // status, including an unknown one, is shown as rejected.
                            val state = when (correction.status) {
                                "pending" -> "In Prüfung"
                                "approved" -> "Bestätigt"
                                else -> "Abgelehnt"
                            }
                            Card(colors = CardDefaults.cardColors(containerColor = gildeGlass)) {
                                Row(
                                    Modifier.fillMaxWidth().padding(16.dp),
                                    horizontalArrangement = Arrangement.SpaceBetween,
                                ) {
                                    Column {
                                        Text(label, fontWeight = FontWeight.SemiBold)
                                        Text(correction.proposedValue)
                                    }
                                    Text(state, color = gildeMuted, style = MaterialTheme.typography.bodySmall)
                                }
                            }
                        }
                    }
                } else {
                    item {
                        Text("Deine Mitgliedsdaten sind noch nicht verfügbar.", color = gildeMuted)
                    }
                }
            } else if (!checking) {
                item {
                    Card(colors = CardDefaults.cardColors(containerColor = gildeGlass)) {
                        Column(
                            Modifier.fillMaxWidth().padding(20.dp),
                            verticalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            // A null userId means nobody is signed in. Otherwise the account
                            // exists but the backend did not report it as eligible.
                            Text(
                                if (vm.userId == null) "Melde dich an" else "Kein Mitgliederzugang gefunden",
                                style = MaterialTheme.typography.titleMedium,
                            )
                            Text(
                                if (vm.userId == null) {
                                    "Melde dich im Profil an. Danach erkennen wir deine Mitgliedschaft automatisch."
                                } else {
                                    "Für dieses bestätigte Konto liegt kein aktiver Mitgliederzugang vor. Die Geschäftsstelle hilft dir beim Abgleich."
                                },
                                color = gildeMuted,
                            )
                        }
                    }
                }
            }
            // Once set, the message stays until another one replaces it, because nothing on this
            // screen sets notice back to null.
            notice?.let { message ->
                item { Text(message, color = gildeBlue) }
            }
        }
    }
}

// Loads the member access and, for a linked profile, the submitted corrections.
internal suspend fun load(
    vm: GildeModel,
    access: MutableState<MemberAccess?>,
    corrections: MutableState<List<MemberCorrection>>,
    checking: MutableState<Boolean>,
    notice: MutableState<in String>,
) {
    // client and userId are read once at the start. If either is missing, the state is reset to
    // "no access" with no network call, and checking ends so the sign-in card can show.
    val client = vm.client
    if (client == null || vm.userId == null) {
        access.value = null
        corrections.value = emptyList()
        checking.value = false
        return
    }
    // This is set again here, not only by the keyed initial value, because load also runs as a
    // reload after a submit, when checking is already false.
    checking.value = true
    // The result decodes as a nullable MemberAccess, so a null reply clears access. On failure,
    // access keeps its previous value and only notice changes. Cancellation is rethrown so the
    // coroutine stops as requested.
    runCatching {
        val result = client.postgrest.rpc("gilde_member_access")
        result.decodeAs<MemberAccess?>()
    }.onSuccess { access.value = it }
        .onFailure { if (it is CancellationException) throw it; notice.value = "Der Mitgliederbereich ist gerade nicht erreichbar. Bitte erneut versuchen." }
    // Corrections belong to a linked profile. When there is none, whether because the user has no
    // access or the first call failed with nothing loaded before, the list is emptied and the
    // second RPC is skipped.
    if (access.value?.profile == null) {
        corrections.value = emptyList()
        checking.value = false
        return
    }
    // If this call fails, the earlier list stays and only a notice is shown, so old requests
    // remain visible.
    runCatching {
        val result = client.postgrest.rpc("fairgate_my_corrections")
        result.decodeAs<List<MemberCorrection>>()
    }.onSuccess { corrections.value = it }
        .onFailure { if (it is CancellationException) throw it; notice.value = "Änderungen konnten nicht geladen werden." }
    // A rethrown cancellation skips this line and leaves checking unchanged. That only happens
    // when the keyed effect is restarting, or when the screen's composition ends.
    checking.value = false
}

/**
 * Draws one feature entry as a rounded tile. The tap target covers the whole tile.
 */
@Composable
private fun MemberFeature(title: String, subtitle: String, icon: ImageVector, onClick: () -> Unit) {
    // clickable comes after background and before padding, so the padded area is also part of the
    // tap target.
    Row(
        Modifier
            .fillMaxWidth()
            .background(gildeGlass, RoundedCornerShape(18.dp))
            .clickable(onClick = onClick)
            .padding(19.dp),
        horizontalArrangement = Arrangement.spacedBy(15.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, Modifier.size(28.dp), tint = gildeGold)
        // weight(1f) lets the text column take the free width, which pushes the chevron to the far
        // end whatever the text length.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(title, color = gildeInk, style = MaterialTheme.typography.titleMedium)
            Text(subtitle, color = gildeMuted, style = MaterialTheme.typography.bodySmall)
        }
        Icon(Icons.Default.ChevronRight, null, Modifier.size(20.dp), tint = gildeBlue)
    }
}
