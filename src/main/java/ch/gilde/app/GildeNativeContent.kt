/*
 * Lists member content entries of one kind, loaded from the Supabase table gilde_content, and
 * opens a detail view for a tapped entry. GildeNativeContent loads the rows and holds the selected
 * entry. While an entry is selected, it renders GildeContentDetail in its place, and the detail's
 * back callback clears the selection. The detail view shows artwork, text, price, an order request
 * form for products and an optional website link. While that link is open, it renders
 * GildeWebScreen in its place. An order request goes through sendOrder, and its returned text
 * appears as a notice below the content.
 */
package ch.gilde.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ShoppingBag
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.query.Columns
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale

/**
 * Shows the list of rows whose kind column equals kind, under the heading title. onBack is bound
 * both to the top bar arrow and to the system back gesture.
 */
@Composable
fun GildeNativeContent(
    vm: GildeModel,
    kind: String,
    title: String,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val userId = vm.userId
    // Keyed on userId and kind, so switching user or category resets the list to empty and loading
    // to true instead of showing the old rows.
    var items by remember(userId, kind) { mutableStateOf<List<GildeContentItem>>(emptyList()) }
    var loading by remember(userId, kind) { mutableStateOf(true) }
    var notice by remember { mutableStateOf<String?>(null) }
    var selected by remember { mutableStateOf<GildeContentItem?>(null) }

    // Restarts when kind or userId changes, which cancels any load still running for the previous
    // values.
    LaunchedEffect(kind, userId) {
        val client = vm.client
        // Without a client nothing is fetched: loading ends with an empty list, so the empty-state
        // text further down shows this offline notice.
        if (client == null) {
            loading = false
            notice = "Inhalte sind offline nicht verfügbar."
            return@LaunchedEffect
        }
        try {
            // Fetches only the listed columns for the requested kind and sorts the decoded rows
            // ascending by id, so the list order does not depend on the order the server returns.
            items = client.from("gilde_content").select(
                columns = Columns.list("id", "kind", "title", "summary", "body", "image_url", "external_url", "price_chf")
            ) {
                filter { eq("kind", kind) }
            }.decodeList<GildeContentItem>().sortedBy { it.id }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that a restart on a kind or user change ends the old
            // load quietly instead of being reported as a failed load.
            throw e
        } catch (_: Throwable) {
            // On any other failure the list stays empty from the reset, and this notice replaces
            // the default empty text.
            notice = "Inhalte konnten nicht geladen werden. Bitte Verbindung prüfen."
        }
        // Reached after both success and failure, so the spinner never outlives the attempt.
        loading = false
    }

    // While an entry is selected, the detail replaces the whole list, including the BackHandler
    // below, so the detail's own handler takes the back gesture.
    selected?.let { item ->
        GildeContentDetail(model = vm, item = item, onBack = { selected = null }, modifier = modifier)
        return
    }

    BackHandler(onBack = onBack)
    Column(modifier.fillMaxSize().background(gildeBackground)) {
        TopAppBar(
            title = { Text(title) },
            navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) } },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = gildeGlass),
        )
        LazyColumn(
            contentPadding = PaddingValues(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            item {
                // Partner lists get a different eyebrow label from every other kind.
                Text(
                    if (kind == "partner") "MENSCHEN & MARKEN DER GILDE" else "NUR FÜR MITGLIEDER",
                    color = gildeGold,
                    style = MaterialTheme.typography.labelSmall,
                )
                Text(title, color = gildeBlue, fontFamily = FontFamily.Serif, fontSize = 32.sp, modifier = Modifier.padding(top = 8.dp))
            }
            // The spinner shows while loading. Once loading ends with no rows, the notice is shown
            // if one is set, otherwise the generic text. For example, with a null client the
            // offline message is shown.
            if (loading) item { CircularProgressIndicator() }
            if (!loading && items.isEmpty()) {
                item { Text(notice ?: "Aktuell sind keine Einträge verfügbar.", color = gildeMuted) }
            }
            // Rows are keyed by id, so ids must be unique within one kind's list.
            items(items, key = { it.id }) { item ->
                Card(
                    onClick = { selected = item },
                    colors = CardDefaults.cardColors(containerColor = gildeGlass),
                ) {
                    Column(Modifier.padding(18.dp)) {
                        Text(item.title, color = gildeBlue)
                        Text(item.summary, color = gildeInk)
                    }
                }
            }
        }
    }
}

@Composable
private fun GildeContentArtwork(url: String?, modifier: Modifier = Modifier) {
    // Gives the artwork a fixed panel background, so the card keeps its shape whether or not an
    // image is loaded.
    Box(modifier.background(gildePanel, RoundedCornerShape(13.dp)), contentAlignment = Alignment.Center) {
        // Only https URLs are loaded. A null or other URL shows the crown at 55 percent of the
        // box, and a failed load falls back to the crown through the error painter.
        if (url?.startsWith("https://") == true) {
            AsyncImage(
                model = url,
                contentDescription = null,
                error = painterResource(R.drawable.gilde_crown),
                contentScale = ContentScale.Fit,
                modifier = Modifier.fillMaxSize().padding(7.dp),
            )
        } else {
            Image(painterResource(R.drawable.gilde_crown), null, modifier = Modifier.fillMaxSize(0.55f))
        }
    }
}

@Composable
private fun GildeContentDetail(model: GildeModel, item: GildeContentItem, onBack: () -> Unit, modifier: Modifier = Modifier) {
    var orderText by remember(item.id) { mutableStateOf("") }
    var quantity by remember(item.id) { mutableIntStateOf(1) }
    var notice by remember { mutableStateOf<String?>(null) }
    var sending by remember { mutableStateOf(false) }
    var webUrl by remember(item.id) { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // A set webUrl replaces the detail with the web screen, and the callback passed there sets it
    // back to null to return here.
    webUrl?.let { externalUrl ->
        GildeWebScreen(externalUrl, { webUrl = null }, modifier)
        return
    }

    BackHandler(onBack = onBack)
    Column(modifier.fillMaxSize().background(gildeBackground)) {
        TopAppBar(
            title = { Text(when (item.kind) { "partner" -> "Partner"; "offer" -> "Angebot"; else -> "Produkt" }) },
            navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) } },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = gildeGlass),
        )
        LazyColumn(contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(18.dp)) {
            item { GildeContentArtwork(item.image_url, Modifier.fillMaxWidth().height(180.dp)) }
            item { Text(item.title, color = gildeBlue, fontFamily = FontFamily.Serif, fontSize = 30.sp, lineHeight = 35.sp) }
            if (item.summary.isNotEmpty()) item { Text(item.summary, color = gildeBlue, fontWeight = FontWeight.SemiBold) }
            // The body is skipped when it only repeats the summary. For example, summary "Neu" and
            // body " Neu " compare equal after trimming, so only the summary is shown.
            if (item.body.isNotEmpty() && item.body.trim() != item.summary.trim()) item { Text(item.body, color = gildeInk, lineHeight = 25.sp) }
            // A price line appears only when price_chf is non-null.
            item.price_chf?.let { price -> item { Text(chf(price), color = gildeBlue, style = MaterialTheme.typography.titleLarge) } }
            // Only product entries offer an order request.
            if (item.kind == "product") {
                item {
                    Card(colors = CardDefaults.cardColors(containerColor = gildeGlass)) {
                        Column(Modifier.fillMaxWidth().padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                            Text("Bestellanfrage", style = MaterialTheme.typography.titleMedium)
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text("Anzahl: $quantity", Modifier.weight(1f))
                                // Quantity stays within 1 to 20: minus is disabled at 1 and plus
                                // is disabled at 20.
                                OutlinedButton(onClick = { quantity -= 1 }, enabled = quantity > 1) { Text("-") }
                                Spacer(Modifier.width(8.dp))
                                OutlinedButton(onClick = { quantity += 1 }, enabled = quantity < 20) { Text("+") }
                            }
                            OutlinedTextField(
                                value = orderText,
                                onValueChange = { orderText = it.take(1000) },
                                modifier = Modifier.fillMaxWidth(),
                                label = { Text("Nachricht an die Geschäftsstelle") },
                                minLines = 2,
                            )
                            Button(
                                onClick = {
                                    scope.launch {
                                        // The button is disabled while sending, which prevents a
                                        // second request for the same tap sequence. The text
                                        // sendOrder returns becomes the notice at the end of the
                                        // list.
                                        sending = true
                                        notice = sendOrder(model, orderText, item, quantity)
                                        sending = false
                                    }
                                },
                                enabled = !sending,
                            ) {
                                Icon(Icons.Filled.ShoppingBag, null)
                                Text(if (sending) " Wird gesendet …" else " Bestellanfrage senden")
                            }
                            Text(
                                "Die Geschäftsstelle bestätigt Verfügbarkeit und Abwicklung persönlich.",
                                color = gildeMuted,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                }
            }
            // The website button appears only for https links, the same rule the artwork applies
            // to image URLs.
            item.external_url?.takeIf { it.startsWith("https://") }?.let {
                item {
                    TextButton(onClick = { webUrl = item.external_url }) {
                        Text("Website öffnen")
                    }
                }
            }
            // Shows the latest order result after all other content.
            notice?.let { item { Text(it, color = gildeBlue) } }
        }
    }
}

/**
 * Formats an amount in Swiss German conventions with the CHF currency set explicitly, creating a
 * new formatter on each call.
 */
private fun chf(amount: Double): String {
    val formatter = NumberFormat.getCurrencyInstance(Locale.forLanguageTag("de-CH"))
    formatter.currency = Currency.getInstance("CHF")
    return formatter.format(amount)
}
