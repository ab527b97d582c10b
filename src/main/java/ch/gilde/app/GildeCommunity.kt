/*
 * Three Compose screens read and write Supabase tables through the Postgrest client held by
 * GildeModel. The review screen loads a restaurant's favourite count, the user's
 * email-confirmation flag and its reviews, then lets signed-in, confirmed users submit a rating.
 * The inquiry screen inserts a support request. The preferences screen loads and upserts
 * notification consents, asking for the notification permission first when it is needed. Each
 * screen keeps its own local state and runs network calls in a coroutine scope tied to the
 * composition. It reports outcomes through one notice string, and both the system back gesture and
 * the top-bar arrow call onBack.
 */
package ch.gilde.app

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.query.Columns
import io.github.jan.supabase.postgrest.rpc
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * The remember keys decide what resets. A new restaurant resets the reviews, rating, text and
 * favourite count. A new user resets the reviews and the confirmation flag. busy and notice are
 * unkeyed, so a stale notice stays visible after switching.
 */
@Composable
internal fun GildeReviews(
    r: Restaurant,
    vm: GildeModel,
    onBack: () -> Unit
) {
    // Keying on both restaurant and user makes the list start empty until the effect below has
    // reloaded it.
    var reviews by remember(r.id, vm.userId) { mutableStateOf<List<CommunityReview>>(emptyList()) }
    // Starts at 5 and returns to 5, with an empty body, whenever r.id changes.
    var rating by remember(r.id) { mutableIntStateOf(5) }
    var body by remember(r.id) { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var notice by remember { mutableStateOf<String?>(null) }
    // Starts false, so the submission form stays hidden until the RPC confirms the address.
    var emailConfirmed by remember(vm.userId) { mutableStateOf(false) }
    var favoriteCount by remember(r.id) { mutableLongStateOf(0L) }
    val scope = rememberCoroutineScope()
    // Reruns on every restaurant or user change and is cancelled when the keys change or the
    // screen leaves. The three loads run one after another: count, confirmation, then reviews.
    LaunchedEffect(r.id, vm.userId) {
        val client = vm.client
        if (client != null) {
            runCatching {
                // If the RPC fails, onSuccess is skipped and the count keeps its previous value,
                // initially 0.
                client.postgrest.rpc("gilde_favorite_count", mapOf("p_restaurant_id" to r.id)).decodeAs<Long>()
            }.onSuccess { favoriteCount = it }
            // Signed-out users skip the RPC and are treated as unconfirmed.
            if (vm.userId == null) {
                emailConfirmed = false
            } else {
                // If this call fails, emailConfirmed keeps its current value, which is false after
                // a user change, so the form stays hidden.
                runCatching { client.postgrest.rpc("gilde_email_confirmed").decodeAs<Boolean>() }.onSuccess { emailConfirmed = it }
            }
        }
        // Published reviews are loaded for signed-out guests as well
        loadReviews(vm, r) { notice = it }?.let { reviews = it }
    }
    // Makes the system back gesture behave like the top-bar arrow.
    BackHandler(onBack = onBack)
    Column(Modifier.fillMaxSize().background(gildeBackground), verticalArrangement = androidx.compose.foundation.layout.Arrangement.Top, horizontalAlignment = Alignment.Start) {
        TopAppBar(title = { Text("Bewertungen") }, navigationIcon = { IconButton(onClick = onBack) { GildePreviousIcon() } })
        LazyColumn(contentPadding = PaddingValues(20.dp), verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(16.dp)) {
            item {
                Text("Erfahrungen mit ${r.name}", style = MaterialTheme.typography.titleLarge)
                Text("Beiträge aus der Gilde-Community werden vor der Veröffentlichung von der Geschäftsstelle geprüft.", color = gildeMuted)
                Text("$favoriteCount mal gemerkt", color = gildeBlue, fontWeight = FontWeight.SemiBold)
            }
            // The form appears only when both conditions hold. Otherwise a single hint names
            // whichever one is missing, with sign-in checked first.
            if (vm.userId != null && emailConfirmed) {
                item {
                    Text("Deine Bewertung", style = MaterialTheme.typography.titleMedium)
                    Row(horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(7.dp)) {
                        (1..5).forEach {
                            // Each chip is selected only when it equals rating, so rating always
                            // stays within 1..5.
                            FilterChip(selected = rating == it, onClick = { rating = it }, label = { Text("$it ★") })
                        }
                    }
                }
                item {
                    androidx.compose.material3.OutlinedTextField(
                        value = body,
                        onValueChange = { body = it.take(2000) },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Was hat dich überzeugt? Was könnte verbessert werden?") },
                        minLines = 4
                    )
                    // The button counts trimmed length, so "   gut   " counts as 3 characters and
                    // keeps the button disabled.
                    Text("Mindestens 20 Zeichen", color = gildeMuted, style = MaterialTheme.typography.bodySmall)
                }
                // rating and body are not cleared after a submission, so the same text stays in
                // the field.
                item {
                    Button(
                        onClick = {
                            scope.launch {
                                // busy disables the button while submitReview runs. It is reset
                                // after submitReview returns, whether the insert worked or failed.
                                busy = true
                                submitReview(vm, r, rating, body) { notice = it }
                                busy = false
                            }
                        },
                        enabled = !busy && body.trim().length >= 20
                    ) { Text(if (busy) "Wird eingereicht …" else "Zur Prüfung einreichen") }
                }
            } else {
                item { Text(if (vm.userId == null) "Melde dich im Profil an, um eine Bewertung einzureichen." else "Bestätige zuerst deine E-Mail-Adresse, um eine Bewertung einzureichen.", color = gildeMuted) }
            }
            // Load errors and submission messages share this one slot; whichever was set last is
            // shown.
            notice?.let { item { Text(it, color = gildeBlue) } }
            item { Text("Veröffentlichte Erfahrungen", style = MaterialTheme.typography.titleMedium) }
            // The list is also empty when loading failed, because the list then stays as it was
            // after the keyed reset.
            if (reviews.isEmpty()) item { Text("Noch keine veröffentlichte Bewertung.", color = gildeMuted) }
            // Review ids must be unique within the list, because LazyColumn rejects duplicate
            // keys.
            items(reviews, key = { it.id }) { review ->
                androidx.compose.material3.Card { Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(6.dp)) {
                    // A rating of 4 gives "★★★★☆". The rating must lie within 0..5, because repeat
                    // throws on a negative count.
                    Text("${"★".repeat(review.rating)}${"☆".repeat(5 - review.rating)}  ${review.displayDate()}", fontWeight = FontWeight.Bold, color = gildeBlue)
                    Text(review.body, color = gildeInk)
                } }
            }
        }
    }
}

// Returns null when nothing could be loaded, so the current list stays as it is
private suspend fun loadReviews(model: GildeModel, restaurant: Restaurant, onError: (String) -> Unit): List<CommunityReview>? {
    // Without a client there is no notice, and the caller keeps its list.
    val client = model.client ?: return null
    // A CancellationException is rethrown so that a cancelled load does not show an error. Any
    // other failure reports one message and returns null.
    return runCatching {
        // Rows are filtered by restaurant only; the newest-first order by created_at is applied in
        // the app after decoding.
        client.postgrest.from("guest_reviews")
            .select(Columns.list("id", "restaurant_id", "rating", "body", "status", "created_at")) {
                filter { eq("restaurant_id", restaurant.id) }
            }
            .decodeList<CommunityReview>()
            .sortedByDescending { it.created_at }
    }.getOrElse { if (it is CancellationException) throw it; onError("Bewertungen sind momentan nicht erreichbar."); null }
}

/**
 * Without a client or user id the call does nothing and sets no notice. Success and failure both
 * go to onNotice. On failure the message is chosen by substrings of the exception text:
 * "pending_review" is tested first, then "row-level security", and anything else gets a generic
 * message.
 */
private suspend fun submitReview(model: GildeModel, restaurant: Restaurant, rating: Int, body: String, onNotice: (String) -> Unit) {
    val client = model.client ?: return
    val userId = model.userId ?: return
    runCatching {
        // The body is stored trimmed, matching the trimmed length check that enabled the button.
        client.postgrest.from("guest_reviews").insert(NewReview(userId, restaurant.id, rating, body.trim()))
        onNotice("Danke. Deine Bewertung wartet jetzt auf Prüfung und wird nie ungeprüft veröffentlicht.")
    }.onFailure { exception ->
        onNotice(
            when {
                // Because this test comes first, a message containing both phrases gets the
                // pending-review text.
                exception.message.orEmpty().contains("pending_review") -> "Sobald deine bestehende Bewertung freigegeben oder abgelehnt wurde, kannst du wieder eine einreichen."
                exception.message.orEmpty().contains("row-level security") -> "Bitte bestätige zuerst deine E-Mail-Adresse und versuche es anschliessend erneut."
                else -> "Deine Bewertung konnte nicht eingereicht werden. Bitte versuche es erneut."
            }
        )
    }
}

/**
 * Signed-out users see only the sign-in hint. Signed-in users get a subject field and a message
 * field plus a send button.
 */
@Composable
internal fun GildeInquiry(vm: GildeModel, onBack: () -> Unit, modifier: Modifier = Modifier) {
    var subject by remember { mutableStateOf("") }
    var message by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var notice by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    BackHandler(onBack = onBack)
    Column(modifier.fillMaxSize().background(gildeBackground), verticalArrangement = androidx.compose.foundation.layout.Arrangement.Top, horizontalAlignment = Alignment.Start) {
        TopAppBar(title = { Text("Anfrage") }, navigationIcon = { IconButton(onClick = onBack) { GildePreviousIcon() } })
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.Start) {
            Text("Frage an die Geschäftsstelle", style = MaterialTheme.typography.titleLarge)
            Text("Beschreibe dein Anliegen. Es wird geschützt in deinem Konto gespeichert und kann von der Geschäftsstelle bearbeitet werden.", color = gildeMuted)
            if (vm.userId == null) Text("Bitte melde dich im Profil an, damit wir deine Anfrage zuordnen können.", color = gildeMuted) else {
                // Subject is cut to 120 characters and message to 4000 as they are typed.
                androidx.compose.material3.OutlinedTextField(subject, { subject = it.take(120) }, Modifier.fillMaxWidth(), label = { Text("Betreff") })
                androidx.compose.material3.OutlinedTextField(message, { message = it.take(4000) }, Modifier.fillMaxWidth(), label = { Text("Deine Nachricht") }, minLines = 6)
                Button({
                    // The button needs a trimmed subject of at least 4 characters and a trimmed
                    // message of at least 10. The text itself is sent untrimmed.
                    scope.launch { busy = true; sendInquiry(vm, subject, message) { notice = it }; busy = false }
                }, enabled = !busy && subject.trim().length >= 4 && message.trim().length >= 10) { Text(if (busy) "Wird gesendet …" else "Anfrage absenden") }
            }
            notice?.let { Text(it, color = gildeBlue) }
        }
    }
}

/**
 * Inserts subject and message exactly as typed. Any failure, whatever its cause, gives the same
 * retry message.
 */
private suspend fun sendInquiry(model: GildeModel, subject: String, message: String, onNotice: (String) -> Unit) {
    val client = model.client ?: return
    val userId = model.userId ?: return
    runCatching {
        client.postgrest.from("support_inquiries").insert(NewInquiry(userId, subject, message))
        onNotice("Danke. Deine Anfrage wurde sicher übermittelt.")
    }.onFailure { onNotice("Die Anfrage konnte nicht gesendet werden. Bitte versuche es erneut.") }
}

/**
 * Both switches edit local state only; nothing is stored until the button is pressed.
 */
@Composable
internal fun GildePreferences(vm: GildeModel, onBack: () -> Unit, modifier: Modifier = Modifier) {
    // Both start off and reset on a user change until the loading effect below fills them.
    var push by remember(vm.userId) { mutableStateOf(false) }
    var newsletter by remember(vm.userId) { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var notice by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val context = androidx.compose.ui.platform.LocalContext.current
    // allowPush: what gets stored; requestedPush: whether the guest switched push on
    fun persist(allowPush: Boolean, requestedPush: Boolean) {
        // The early returns come before busy is set, so a missing client or user does nothing and
        // shows nothing. newsletter is read from current state when the coroutine runs.
        scope.launch {
            val client = vm.client ?: return@launch
            val userId = vm.userId ?: return@launch
            busy = true
            // One ISO-8601 UTC timestamp is shared by both fields. An opt-in time is null when
            // that option is off and is rewritten with the current time on every save while it is
            // on.
            val now = java.time.Instant.now().toString()
            runCatching {
                client.postgrest.from("guest_preferences").upsert(PreferenceUpdate(
                    user_id = userId,
                    push_opt_in = allowPush,
                    newsletter_opt_in = newsletter,
                    push_opted_in_at = if (allowPush) now else null,
                    newsletter_opted_in_at = if (newsletter) now else null
                ))
                // push changes only after a successful upsert. When the permission is denied,
                // allowPush is false, so the switch flips back off.
                push = allowPush
                // For example, the switch is on and the permission is denied, giving
                // persist(false, true). The row stores false and this notice explains why push is
                // off.
                notice = if (requestedPush && !allowPush) "Ohne Gerätefreigabe sind Push-Mitteilungen ausgeschaltet." else "Deine Auswahl wurde gespeichert."
            }.onFailure { notice = "Die Auswahl konnte nicht gespeichert werden. Bitte erneut versuchen." }
            busy = false
        }
    }
    // The permission dialog's result always arrives with requestedPush = true, because it is
    // launched only when push was switched on.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted -> persist(granted, true) }
    // When no row exists, both switches end up off. Cancellation is rethrown so that leaving the
    // screen shows no error.
    LaunchedEffect(vm.userId) {
        val client = vm.client ?: return@LaunchedEffect
        val userId = vm.userId ?: return@LaunchedEffect
        runCatching {
            // Only the first matching row is used, if any.
            val preferences = client.postgrest.from("guest_preferences").select { filter { eq("user_id", userId) } }.decodeList<GuestPreference>().firstOrNull()
            push = preferences?.push_opt_in == true
            newsletter = preferences?.newsletter_opt_in == true
        }.onFailure { if (it is CancellationException) throw it; notice = "Deine Einstellungen konnten nicht geladen werden." }
    }
    BackHandler(onBack = onBack)
    Column(modifier.fillMaxSize().background(gildeBackground), verticalArrangement = androidx.compose.foundation.layout.Arrangement.Top, horizontalAlignment = Alignment.Start) {
        TopAppBar(title = { Text("Benachrichtigungen") }, navigationIcon = { IconButton(onClick = onBack) { GildePreviousIcon() } })
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.Start) {
            Text("Deine Einwilligungen", style = MaterialTheme.typography.titleLarge)
            Row(Modifier.fillMaxWidth(), horizontalArrangement = androidx.compose.foundation.layout.Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                Text("Gilde-Mitteilungen auf diesem Gerät", Modifier.weight(1f)); Switch(push, { push = it })
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = androidx.compose.foundation.layout.Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                Text("Gilde-Newsletter per E-Mail", Modifier.weight(1f)); Switch(newsletter, { newsletter = it })
            }
            Text("Beide Optionen sind freiwillig und können jederzeit wieder ausgeschaltet werden.", color = gildeMuted, style = MaterialTheme.typography.bodySmall)
            if (vm.userId == null) Text("Melde dich an, um deine Wahl zu speichern.", color = gildeMuted) else Button({
                // The permission is requested only when push is on, the API level is 33 or higher
                // and the permission has not been granted; the result then goes to persist through
                // the launcher. In every other case the choice is saved directly, with
                // requestedPush equal to push.
                if (push && android.os.Build.VERSION.SDK_INT >= 33 && context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    permission.launch(android.Manifest.permission.POST_NOTIFICATIONS)
                } else persist(push, push)
            }, enabled = !busy) { Text(if (busy) "Wird gespeichert …" else "Auswahl speichern") }
            notice?.let { Text(it, color = gildeBlue) }
            Text("Die Versanddienste werden noch angebunden. Bis dahin speichern wir deine Auswahl; es werden daraus noch keine Push-Nachrichten oder Newsletter verschickt.", color = gildeMuted, style = MaterialTheme.typography.bodySmall)
        }
    }
}
