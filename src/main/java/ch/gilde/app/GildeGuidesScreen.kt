/*
 * Loads the list of guides and magazines from a bundled JSON asset, keeps a local PDF copy of each
 * opened document and shows its pages one at a time. GildeGuides is the entry screen and swaps
 * itself for GildeAssembly or GildeGuideReader through two remembered flags. The assembly screen
 * can in turn open the annual report in the same reader. The reader gets its file through
 * CachedGuideLoader, opens a PdfRenderer on it, and renders only the current page to a bitmap on
 * the IO dispatcher. A retry counter restarts the load after a failure.
 */
package ch.gilde.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The guides and magazines of assets/guides.json; an unreadable file gives none. */
internal fun guideDocuments(context: Context): List<GuideDocument> = runCatching {
    // Any exception, whether from a missing asset or JSON that doesn't fit GuideDocument, yields
    // an empty list, so the screens show no publications instead of crashing.
    json.decodeFromString<List<GuideDocument>>(context.assets.open("guides.json").bufferedReader().use { it.readText() })
}.getOrDefault(emptyList())

/** The guide edition a restaurant's listing names, or its own PDF when the list lacks it. */
internal fun guideOf(context: Context, listing: RestaurantGuideListing): GuideDocument =
    guideDocuments(context).firstOrNull { it.kind == "guide" && it.edition == listing.edition }
        ?: GuideDocument(listing.edition, "Gourmet Guide ${listing.edition}", listing.pdf, 0, false)

/**
 * A local copy of the document: the bundled asset when there is one, else the download of its
 * url. Kept in the app's files and reused; a failed download leaves no file behind and throws.
 */
suspend fun cachedGuide(context: Context, document: GuideDocument): File = withContext(Dispatchers.IO) {
    // The guides folder is created on first use; when it already exists, mkdirs just returns false
    // and nothing changes.
    val dir = File(context.filesDir, "guides").apply { mkdirs() }
    // The file name comes from kind and edition, so kind "guide" with edition "2024" is stored as
    // "guide-2024.pdf", and two documents sharing both share one file.
    val file = File(dir, "${document.kind}-${document.edition}.pdf")
    // A file that is missing has length 0, as does an empty one; both lead to a fresh copy, while
    // any non-empty file is reused without further checks.
    if (file.length() > 0) return@withContext file
    // Data goes to a ".part" sibling first, so a partly written copy never carries the name that
    // the check above reuses.
    val part = File(dir, file.name + ".part")
    try {
        // use closes the output stream before the rename below, and also when the copy throws.
        part.outputStream().use { out ->
            val bundled = document.bundledFile
            // A bundled asset takes precedence, and in that case the url is never contacted.
            if (bundled != null) {
                context.assets.open(bundled).use { it.copyTo(out) }
            } else {
                val connection = URL(document.url).openConnection() as HttpURLConnection
                try {
                    // After 15 s without a connection, or 30 s without data while reading, a
                    // SocketTimeoutException propagates and the finally blocks clean up.
                    connection.connectTimeout = 15_000
                    connection.readTimeout = 30_000
                    // Any status outside 2xx, for example 404, throws before a byte is copied, so
                    // an error page is never stored as the PDF.
                    if (connection.responseCode !in 200..299) throw IOException("HTTP ${connection.responseCode}")
                    connection.inputStream.use { it.copyTo(out) }
                } finally {
                    // Disconnecting in finally releases the connection on success and on every
                    // failure.
                    connection.disconnect()
                }
            }
        }
        // renameTo reports failure by returning false, so it is turned into an IOException here to
        // reach the caller.
        if (!part.renameTo(file)) throw IOException("Cannot store ${file.name}")
        file
    } finally {
        // After a successful rename the ".part" file no longer exists and this delete does
        // nothing; after a failure it removes the partial data.
        part.delete()
    }
}

/** The cover placeholder of a guide or magazine edition, the crown for any other document. */
@Composable
fun PublicationCover(document: GuideDocument, modifier: Modifier = Modifier) {
    // The kind picks a map and the edition is looked up in it, so magazine "2022" or any "report"
    // finds nothing and falls back to the crown.
    val cover = when (document.kind) {
        "guide" -> mapOf(
            "2019" to R.drawable.guide_2019_cover, "2020" to R.drawable.guide_2020_cover,
            "2021" to R.drawable.guide_2021_cover, "2022" to R.drawable.guide_2022_cover,
            "2023" to R.drawable.guide_2023_cover, "2024" to R.drawable.guide_2024_cover,
            "2025" to R.drawable.guide_2025_cover, "2026" to R.drawable.guide_2026_cover,
        )
        "magazine" -> mapOf(
            "2023" to R.drawable.magazin_2023_cover, "2024" to R.drawable.magazin_2024_cover,
            "2025" to R.drawable.magazin_2025_cover, "2026" to R.drawable.magazin_2026_cover,
        )
        else -> emptyMap()
    }[document.edition] ?: R.drawable.gilde_crown
    Box(modifier.background(gildePanel, RoundedCornerShape(10.dp)), contentAlignment = Alignment.Center) {
        // The title doubles as the content description, since the cover is only an image.
        Image(painterResource(cover), document.title, Modifier.fillMaxSize().padding(6.dp))
    }
}

/** Guides and magazines, current editions first, then earlier ones, and the general assembly. */
@Composable
fun GildeGuides(onBack: () -> Unit, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Read once while this screen stays in composition, not on every recomposition.
    val documents = remember { guideDocuments(context) }
    var open by remember { mutableStateOf<GuideDocument?>(null) }
    var assembly by remember { mutableStateOf(false) }
    // The reader always starts at page 0, and return skips the list so that only the reader's
    // BackHandler is active; closing it clears open and the list reappears.
    open?.let { Box(modifier) { GildeGuideReader(it, 0) { open = null } }; return }
    if (assembly) {
        // The report opens by setting open, which is checked first, so the reader covers the
        // assembly; since assembly stays true, closing the reader returns to the assembly.
        GildeAssembly(documents.firstOrNull { it.kind == "report" }, { open = it }, { assembly = false }, modifier)
        return
    }
    BackHandler(onBack = onBack)
    // Reports are left out of the grid and are reachable only through the assembly screen.
    val publications = documents.filter { it.kind != "report" }
    // Publications are paired for rows of two, so five current ones give three rows, the last
    // holding one.
    val current = publications.filter { it.current }.chunked(2)
    val earlier = publications.filterNot { it.current }.chunked(2)
    Column(modifier.fillMaxSize()) {
        TopAppBar(
            title = { Text("Guides & Magazin") },
            navigationIcon = { IconButton(onClick = onBack, content = GildeGuidesLambdas.listBackIcon) },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = gildeGlass),
        )
        LazyColumn(contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            items(current.size) { PublicationRow(current, it) { document -> open = document } }
            item {
                Card(onClick = { assembly = true }, colors = CardDefaults.cardColors(containerColor = gildeGlass)) {
                    Text("Generalversammlung →", Modifier.padding(18.dp), color = gildeBlue)
                }
            }
            // The header appears only when at least one earlier edition exists.
            if (earlier.isNotEmpty()) item(content = GildeGuidesLambdas.earlierIssuesHeader)
            items(earlier.size) { PublicationRow(earlier, it) { document -> open = document } }
            item(content = GildeGuidesLambdas.offlineNote)
        }
    }
}

/** The next general assembly and the annual report. */
@Composable
private fun GildeAssembly(report: GuideDocument?, onOpen: (GuideDocument) -> Unit, onBack: () -> Unit, modifier: Modifier) {
    BackHandler(onBack = onBack)
    Column(modifier.fillMaxSize()) {
        TopAppBar(
            title = GildeGuidesLambdas.assemblyTitle,
            navigationIcon = { IconButton(onClick = onBack, content = GildeGuidesLambdas.assemblyBackIcon) },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = gildeGlass),
        )
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Card(colors = CardDefaults.cardColors(containerColor = gildeGlass), content = GildeGuidesLambdas.assemblyCardContent)
            // Without a document of kind "report" the button is left out.
            report?.let { Button(onClick = { onOpen(it) }, content = GildeGuidesLambdas.readReportLabel) }
        }
    }
}

/** A document's pages, one at a time, from its local copy; startPage counts from 0. */
@Composable
fun GildeGuideReader(document: GuideDocument, startPage: Int, onBack: () -> Unit) {
    val context = LocalContext.current
    // Not keyed on document, since it only counts retries; incrementing it restarts the load
    // effect below.
    var attempt by remember { mutableIntStateOf(0) }
    // Keyed on document, so opening another document starts again with no file, no failure and the
    // given start page.
    var file by remember(document) { mutableStateOf<File?>(null) }
    var failed by remember(document) { mutableStateOf(false) }
    var page by remember(document) { mutableIntStateOf(startPage) }
    // A new document or a retry cancels the running load and starts a new one.
    LaunchedEffect(document, attempt) {
        // Clearing the flag on a retry, while file is still null, shows the progress indicator
        // instead of the error.
        failed = false
        runCatching { CachedGuideLoader(context, document).load() }
            .onSuccess { file = it }
            .onFailure { failed = true }
    }
    // A new renderer is made only when the file changes; a file that PdfRenderer cannot open gives
    // null, which shows the "cannot be displayed" text.
    val renderer = remember(file) {
        file?.let { runCatching { PdfRenderer(ParcelFileDescriptor.open(it, ParcelFileDescriptor.MODE_READ_ONLY)) }.getOrNull() }
    }
    // Keyed on renderer, so the previous effect is disposed whenever a new renderer replaces it or
    // the reader leaves composition.
    DisposableEffect(renderer) { PdfRendererDisposable(renderer) }
    val pageCount = renderer?.pageCount ?: 0
    // Keeps the page in range: a stored page 12 of 10 shows page index 9, and with no pages the
    // range becomes 0..0, because coerceIn throws when min exceeds max.
    val safePage = page.coerceIn(0, (pageCount - 1).coerceAtLeast(0))
    // The render restarts for a new renderer or page; the held bitmap is only replaced once the
    // new render finishes.
    val bitmap by produceState<Bitmap?>(null, renderer, safePage) {
        // A page that fails to render leaves the bitmap null, which shows a progress indicator in
        // its place.
        value = renderer?.let { withContext(Dispatchers.IO) { runCatching { PdfPageRenderer(it, safePage).render() }.getOrNull() } }
    }

    BackHandler(onBack = onBack)
    Column(Modifier.fillMaxSize().background(gildeBackground)) {
        TopAppBar(
            title = { Text(document.title, maxLines = 1) },
            navigationIcon = { IconButton(onClick = onBack, content = GildeGuidesLambdas.readerBackIcon) },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = gildeGlass),
        )
        Column(
            Modifier.fillMaxSize().padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The failure branch comes first, so the error shows even though file is also null
            // then.
            when {
                failed -> {
                    Text("Die Ausgabe konnte nicht geladen werden. Bitte Verbindung prüfen.", textAlign = TextAlign.Center)
                    Button(onClick = { attempt++ }, content = GildeGuidesLambdas.retryLabel)
                }
                file == null -> {
                    CircularProgressIndicator()
                    // fileSize is shown as the document gives it, to hint how long the download
                    // may take.
                    Text("Wird geladen … (${document.fileSize})", color = gildeMuted)
                }
                renderer == null -> Text("Diese PDF-Datei kann auf diesem Gerät nicht angezeigt werden.", textAlign = TextAlign.Center)
                else -> {
                    // weight(1f) gives the page all the height left above the page buttons.
                    Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                        bitmap?.let { Image(it.asImageBitmap(), "Seite ${safePage + 1}", Modifier.fillMaxSize()) }
                            ?: CircularProgressIndicator()
                    }
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        // Both buttons step from the clamped page, so an out-of-range stored page
                        // never makes a click appear to do nothing.
                        OutlinedButton(onClick = { page = safePage - 1 }, enabled = safePage > 0, content = GildeGuidesLambdas.previousPageLabel)
                        // Shown 1-based, for example "3 / 10" for page index 2.
                        Text("${safePage + 1} / $pageCount")
                        Button(onClick = { page = safePage + 1 }, enabled = safePage < pageCount - 1, content = GildeGuidesLambdas.nextPageLabel)
                    }
                }
            }
        }
    }
}
