/*
 * Shows the user's gift cards and lets them add, open and remove them, with a live balance for the
 * opened card. The cards are loaded from a CardVault once, kept in a list state, and written back
 * to the vault before each add or removal becomes visible. Each piece of screen state lives in its
 * own MutableState created in GildeWallet and passed down to the sheet, dialogs and helpers, which
 * read and write it. An opened restaurant replaces the whole screen, an opened card replaces the
 * list with a BoncardPanel, and the add sheet, scanned-link dialog, delete dialog and error dialog
 * are layered on top. Card numbers enter through typing, the camera code scanner, a QR code read
 * from a picked photo, or a balance page opened from a scanned link.
 */
package ch.gilde.app

import android.content.Context
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Photo
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import com.google.mlkit.vision.common.InputImage
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Entry screen for the wallet. All state is created here with remember, so it survives while a
 * restaurant or a card is shown and is lost when this screen leaves composition.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GildeWallet(
    vm: GildeModel,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Remembered without keys, so one vault instance serves every load and save for as long as the
    // screen stays composed.
    val vault = remember { CardVault(context) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    // The vault is read only once, on first composition. If reading throws, the list starts empty
    // and an error dialog is raised instead of crashing the screen.
    val gifts = remember {
        mutableStateOf(
            runCatching { vault.load() }.getOrElse {
                setErrorMessage(errorMessage, "Gespeicherte Karten konnten nicht gelesen werden.")
                emptyList()
            },
        )
    }
    val showAddSheet = remember { mutableStateOf(false) }
    val cardNumber = remember { mutableStateOf("") }
    val cardCode = remember { mutableStateOf("") }
    val selected = remember { mutableStateOf<GiftCard?>(null) }
    val selectedRestaurant = remember { mutableStateOf<Restaurant?>(null) }
    val showDeleteDialog = remember { mutableStateOf(false) }
    val removing = remember { mutableStateOf(false) }
    val dialogMessage = remember { mutableStateOf<String?>(null) }
    val isScanning = remember { mutableStateOf(false) }
    val coroutineScope = rememberCoroutineScope()
    // Result handler for the photo picker. The picked image is decoded on-device, and only QR
    // codes are looked for.
    val photoLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickVisualMedia(),
        onResult = { uri ->
            if (uri == null) return@rememberLauncherForActivityResult

            setScanning(isScanning, true)
            val scanner = BarcodeScanning.getClient(
                BarcodeScannerOptions.Builder()
                    .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
                    .build(),
            )
            runCatching {
                // InputImage.fromFilePath can throw synchronously, for example when the URI cannot
                // be opened. That case is handled by the onFailure branch below, not by the task
                // listeners.
                scanner.process(InputImage.fromFilePath(context, uri))
                    .addOnSuccessListener { barcodes ->
                        if (!isAddSheetShown(showAddSheet)) return@addOnSuccessListener

                        // Codes without a raw value, or whose value parseCardScanPayload rejects,
                        // are dropped. Duplicates are merged, so a photo showing the same card
                        // code twice still counts as one.
                        val payloads = barcodes.mapNotNull { barcode -> barcode.rawValue?.let { parseCardScanPayload(it) } }
                            .distinct()
                        // Exactly one distinct payload is required. Zero or two different payloads
                        // leave the input ambiguous and end in the error below.
                        if (payloads.size == 1) {
                            acceptScan(cardNumber, dialogMessage, errorMessage, payloads.single())
                        } else {
                            setErrorMessage(
                                errorMessage,
                                "Kein eindeutiger Karten-QR-Code im Foto. Bitte ein scharfes Foto der Kartenrückseite wählen oder die Nummer eingeben.",
                            )
                        }
                    }
                    .addOnFailureListener {
                        // The same sheet check as on success, so a late failure does not raise an
                        // error after the sheet was closed.
                        if (isAddSheetShown(showAddSheet)) {
                            setErrorMessage(
                                errorMessage,
                                "Das Foto konnte nicht gelesen werden. Bitte ein anderes Foto wählen oder die Nummer eingeben.",
                            )
                        }
                    }
                    .addOnCompleteListener {
                        // Runs after success and after failure alike, so the scanner is always
                        // released and the photo button is enabled again.
                        scanner.close()
                        setScanning(isScanning, false)
                    }
            }.onFailure {
                // Reached only when the task could not be started, so no complete listener will
                // run. Cleanup is repeated here.
                scanner.close()
                setScanning(isScanning, false)
                setErrorMessage(errorMessage, "Das Foto konnte nicht geöffnet werden.")
            }
        },
    )
    // A chosen restaurant takes over the whole screen. The early return also skips this screen's
    // back handler and every dialog and sheet below until the selection is cleared.
    val restaurantToShow = selectedRestaurantOf(selectedRestaurant)
    if (restaurantToShow != null) {
        RestaurantDetailScreen(
            restaurantToShow,
            vm,
            { setSelectedRestaurant(selectedRestaurant, null) },
        )
        return
    }

    // System back and the toolbar arrow both go through handleBack, so they behave the same.
    BackHandler {
        handleBack(onBack, selected)
    }

    Column(modifier.fillMaxSize().background(gildeBackground)) {
        TopAppBar(
            title = {
                Text(if (selectedCardOf(selected) == null) "Meine Gilde-Karten" else "Meine Gilde-Karte")
            },
            navigationIcon = {
                IconButton(
                    onClick = { handleBack(onBack, selected) },
                    content = { BackArrowIcon() },
                )
            },
            actions = {
                if (selectedCardOf(selected) != null) {
                    // Removal is offered only while a single card is open, because removeCard
                    // works on the selected card.
                    IconButton(
                        onClick = { setDeleteDialogShown(showDeleteDialog, true) },
                        content = {
                            Icon(
                                painterResource(R.drawable.ic_delete_24dp),
                                contentDescription = "Karte entfernen",
                                tint = gildeOrange,
                            )
                        },
                    )
                }
            },
        )

        // An open card fills the remaining height with its panel, and return@Column skips the list
        // content below.
        selectedCardOf(selected)?.let { card ->
            BoncardPanel(
                card,
                vm,
                { setSelectedRestaurant(selectedRestaurant, it) },
                Modifier.weight(1f),
            )
            return@Column
        }

        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            Text(
                "Deine Karte.\nMehr Genuss.",
                color = gildeBlue,
                fontSize = 30.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                "Gilde-Geschenkkarten, Live-Guthaben und deine Einlösungen an einem Ort.",
                color = gildeMuted,
            )
            // One tile per stored card, in stored order. A tap opens that card in the panel.
            giftsOf(gifts).forEach { gift ->
                Column(
                    Modifier.fillMaxWidth().background(gildeBlue, RoundedCornerShape(22.dp))
                        .clickable { selectCard(gift, selected) }.padding(24.dp),
                    verticalArrangement = Arrangement.spacedBy(20.dp),
                ) {
                    Text(
                        "GILDE · GESCHENKKARTE",
                        color = Color.White,
                        style = MaterialTheme.typography.labelMedium,
                    )
                    Text(
                        gift.name,
                        color = Color.White,
                        style = MaterialTheme.typography.titleLarge,
                    )
                    // Only the last four digits are shown. takeLast returns the whole string for
                    // numbers shorter than four digits.
                    Text(
                        "••••  ••••  ••••  ${gift.number.takeLast(4)}",
                        color = Color.White,
                    )
                    Text(
                        "Guthaben & Einlösungen →",
                        color = Color.White,
                        style = MaterialTheme.typography.labelLarge,
                    )
                }
            }
            // Shown only when no card is stored, as a first-use hint.
            if (giftsOf(gifts).isEmpty()) {
                Text(
                    "Deine Gilde-Karte immer dabei. Füge deine Karte mit ihrer 16-stelligen Nummer oder per QR-Code hinzu.",
                    modifier = Modifier.padding(vertical = 18.dp),
                )
            }
            // Both fields are cleared before the sheet opens. cardCode backs the sheet's name
            // field, so a name typed earlier is reset here and not when the sheet closes.
            Button(
                onClick = {
                    setCardNumber(cardNumber, "")
                    setCardCode(cardCode, "")
                    setAddSheetShown(showAddSheet, true)
                },
                content = { Text("Karte hinzufügen") },
                modifier = Modifier.fillMaxWidth().height(50.dp),
            )
            Text(
                "Deine Karten bleiben im sicheren Speicher dieses Geräts. Für die private Historie wird später der 3-stellige CVC benötigt.",
                color = gildeMuted,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }

    if (isAddSheetShown(showAddSheet)) {
        // Dismissing the sheet clears only the number. The name is reset the next time the add
        // button is pressed.
        ModalBottomSheet(
            onDismissRequest = {
                setCardNumber(cardNumber, "")
                setAddSheetShown(showAddSheet, false)
            },
            containerColor = gildeBackground,
        ) {
            // The sheet works directly on the screen's states, so a saved card appears in the list
            // as soon as it is stored.
            AddCardSheetContent(
                context,
                photoLauncher,
                vault,
                cardCode,
                cardNumber,
                dialogMessage,
                errorMessage,
                isScanning,
                gifts,
                showAddSheet,
                this,
            )
        }
    }
    // A non-null dialogMessage is treated as the URL of a scanned balance page. It opens full
    // screen, without the platform's default dialog width.
    dialogMessageOf(dialogMessage)?.let { message ->
        Dialog(
            onDismissRequest = { setDialogMessage(dialogMessage, null) },
            properties = DialogProperties(usePlatformDefaultWidth = false),
        ) {
            Surface(Modifier.fillMaxSize(), color = gildeBackground) {
                DialogBody(message, dialogMessage, cardNumber, errorMessage)
            }
        }
    }

    // While a removal is running, the dialog cannot be dismissed and both buttons are disabled, so
    // the save cannot be triggered twice or left without feedback.
    if (isDeleteDialogShown(showDeleteDialog)) {
        AlertDialog(
            onDismissRequest = { if (!isRemoving(removing)) setDeleteDialogShown(showDeleteDialog, false) },
            title = { Text("Karte entfernen?") },
            text = {
                Text(
                    "Die Karte wird aus dieser App entfernt. Bereits genutzte Guthaben sind davon nicht betroffen.",
                )
            },
            confirmButton = {
                TextButton(
                    enabled = !isRemoving(removing),
                    onClick = {
                        removeCard(
                            vm, coroutineScope, selected, gifts, vault, errorMessage, showDeleteDialog, removing,
                        )
                    },
                    content = {
                        Text(if (isRemoving(removing)) "Entfernt …" else "Entfernen")
                    },
                )
            },
            dismissButton = {
                TextButton(
                    enabled = !isRemoving(removing),
                    onClick = { setDeleteDialogShown(showDeleteDialog, false) },
                    content = { Text("Abbrechen") },
                )
            },
        )
    }

    // Any non-null error message opens this dialog. OK and dismissing outside both clear it.
    currentErrorMessage(errorMessage)?.let { message ->
        AlertDialog(
            onDismissRequest = { setErrorMessage(errorMessage, null) },
            confirmButton = {
                TextButton(
                    onClick = { setErrorMessage(errorMessage, null) },
                    content = { Text("OK") },
                )
            },
            title = { Text("Hinweis") },
            text = { Text(message) },
        )
    }
}

/**
 * The add-card sheet: a name and the 16-digit number, typed or read from a QR code by the camera
 * or from a photo.
 */
@Composable
private fun AddCardSheetContent(
    context: Context,
    photoLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    vault: CardVault,
    cardCode: MutableState<String>,
    cardNumber: MutableState<String>,
    dialogMessage: MutableState<String?>,
    errorMessage: MutableState<String?>,
    isScanning: MutableState<Boolean>,
    gifts: MutableState<List<GiftCard>>,
    showAddSheetState: MutableState<Boolean>,
    sheet: ColumnScope,
) {
    // These properties delegate to the caller's MutableStates, so assigning them updates the
    // wallet screen directly. The name field is backed by cardCode.
    var newLabel by cardCode
    var newNumber by cardNumber
    var message by errorMessage
    val readingPhoto by isScanning
    var cards by gifts
    var showAddSheet by showAddSheetState

    // The vault is written before the in-memory list is replaced. If the write throws, the list
    // stays as it was, an error is shown, and false tells the caller not to close the sheet.
    fun save(updated: List<GiftCard>): Boolean = runCatching {
        vault.save(updated)
        cards = updated
        true
    }.getOrElse {
        message = "Karten konnten nicht sicher gespeichert werden."
        false
    }

    Column(
        modifier = Modifier
            .padding(24.dp)
            .imePadding()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Text("Karte hinzuf\u00fcgen", style = MaterialTheme.typography.headlineSmall)
        OutlinedTextField(
            value = newLabel,
            onValueChange = { newLabel = it.take(60) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Name der Karte") },
            singleLine = true
        )
        OutlinedTextField(
            value = newNumber,
            onValueChange = { newNumber = it.filter { c -> c in '0'..'9' }.take(16) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("16-stellige Kartennummer") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            singleLine = true
        )
        // Starts the camera code scanner, restricted to QR codes. A missing raw value is passed on
        // to acceptScan as null.
        OutlinedButton(
            onClick = {
                val options = GmsBarcodeScannerOptions.Builder()
                    .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
                    .enableAutoZoom()
                    .build()
                GmsBarcodeScanning.getClient(context, options).startScan()
                    .addOnSuccessListener { barcode ->
                        acceptScan(cardNumber, dialogMessage, errorMessage, barcode.rawValue?.let(::parseCardScanPayload))
                    }
                    .addOnFailureListener {
                        // Unlike the photo path, this result is not checked against the sheet
                        // still being open.
                        message =
                            "Der QR-Scanner ist gerade nicht verf\u00fcgbar. Bitte die Kartennummer eingeben."
                    }
            },
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("QR-Code scannen")
        }
        // Disabled while a photo is being read, so only one photo scan runs at a time.
        OutlinedButton(
            onClick = {
                photoLauncher.launch(
                    PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                )
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !readingPhoto
        ) {
            Icon(Icons.Default.Photo, contentDescription = null)
            Text(if (readingPhoto) " Foto wird gelesen \u2026" else " QR-Code aus Foto lesen")
        }
        // A card is a duplicate when its number matches exactly. The duplicate only produces a
        // message and leaves the sheet open.
        Button(
            onClick = {
                if (cards.any { card -> card.number == newNumber }) {
                    message = "Diese Karte ist bereits hinterlegt."
                } else {
                    // A blank or whitespace-only name falls back to a default label.
                    val label = newLabel.ifBlank { "Meine Gilde-Karte" }
                    // The number is cleared and the sheet closed only after the save succeeded. On
                    // failure the input stays so the user can retry.
                    if (save(cards + GiftCard(number = newNumber, name = label))) {
                        newNumber = ""
                        showAddSheet = false
                    }
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(50.dp),
            enabled = Regex("[0-9]{16}").matches(newNumber)
        ) {
            Text("Karte speichern")
        }
        Text(
            text = "Die Nummer wird nur bei deiner Saldoabfrage an Boncard \u00fcbermittelt. Eine hinzugef\u00fcgte Karte ist noch keine gepr\u00fcfte Karte.",
            color = gildeMuted,
            style = MaterialTheme.typography.bodySmall
        )
        Spacer(Modifier.height(12.dp))
    }
}

/** The balance page of a scanned link, full screen: the card number read there fills the field. */
@Composable
private fun DialogBody(
    url: String,
    dialogMessage: MutableState<String?>,
    cardNumber: MutableState<String>,
    errorMessage: MutableState<String?>,
) {
    Column(Modifier.fillMaxSize()) {
        TopAppBar(
            title = { Text("Boncard-Saldo") },
            navigationIcon = { IconButton(onClick = { setDialogMessage(dialogMessage, null) }) { BackArrowIcon() } },
        )
        // With no number and the scanned URL, the surface loads that page. A returned balance only
        // supplies the card number, stripped to digits, and the page closes. A failure closes the
        // page and shows the message in the error dialog.
        BoncardSurface(
            number = null,
            url = url,
            onResult = { balance ->
                setCardNumber(cardNumber, balance.number.filter { it in '0'..'9' })
                setDialogMessage(dialogMessage, null)
            },
            onFailure = {
                setDialogMessage(dialogMessage, null)
                setErrorMessage(errorMessage, it)
            },
            modifier = Modifier.weight(1f).fillMaxWidth(),
        )
    }
}

@Composable
private fun BackArrowIcon() {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Zurück")
}

/** Removes the selected card from this device, keeping the dialog open until it is done. */
private fun removeCard(
    vm: GildeModel,
    scope: CoroutineScope,
    selected: MutableState<GiftCard?>,
    gifts: MutableState<List<GiftCard>>,
    vault: CardVault,
    errorMessage: MutableState<String?>,
    showDeleteDialog: MutableState<Boolean>,
    removing: MutableState<Boolean>,
) {
    // Without a selected card there is nothing to remove, and the removing flag is never set.
    val card = selected.value ?: return
    // Set before the coroutine starts, so the dialog buttons are disabled in the same frame as the
    // tap.
    removing.value = true
    scope.launch {
        // The card is matched by id, so only that entry is dropped even if two entries share a
        // number.
        val remaining = gifts.value.filterNot { it.id == card.id }
        // The vault write runs on the IO dispatcher. List, selection and dialog change only after
        // it returned, so the screen never shows a removal that was not stored.
        runCatching { withContext(Dispatchers.IO) { vault.save(remaining) } }
            .onSuccess {
                gifts.value = remaining
                selected.value = null
                showDeleteDialog.value = false
            }
            .onFailure { setErrorMessage(errorMessage, "Die Karte konnte nicht entfernt werden. Bitte erneut versuchen.") }
        // Runs after either outcome, re-enabling the dialog buttons.
        removing.value = false
    }
}

/**
 * Balance view for one card. The Boncard surface queries the balance, a refresh is forced by
 * recreating that surface, and a chip switches between the card and its reservation history.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun BoncardPanel(card: GiftCard, model: GildeModel, onRestaurant: (Restaurant) -> Unit, modifier: Modifier = Modifier) {
    // Every state here is keyed by card.id, so opening another card starts empty and triggers a
    // fresh query instead of showing the previous card's balance.
    var balance by remember(card.id) { mutableStateOf<CardBalance?>(null) }
    var fetchedAt by remember(card.id) { mutableStateOf<String?>(null) }
    var error by remember(card.id) { mutableStateOf<String?>(null) }
    // Used as a key for the surface below. Raising it discards the old surface and composes a new
    // one, which queries again.
    var returnKey by remember(card.id) { mutableIntStateOf(0) }
    var showWebBalance by remember(card.id) { mutableStateOf(false) }
    var showHistory by remember(card.id) { mutableStateOf(false) }
    Column(modifier = modifier) {
        val contentPadding = 20.dp
        val boncardShape = RoundedCornerShape(24.dp)
        Column(modifier = Modifier.padding(horizontal = contentPadding, vertical = 12.dp).fillMaxWidth().background(gildeBlue, boncardShape).padding(24.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            CompositionLocalProvider(LocalContentColor provides Color.White) {
                Text(card.name, style = MaterialTheme.typography.titleMedium)
                Text("•••• ${card.number.takeLast(4)}", style = MaterialTheme.typography.bodySmall)
                Text("VERFÜGBARES GUTHABEN", style = MaterialTheme.typography.labelMedium)
                // A balance that already contains "CHF" is shown as is, otherwise the currency is
                // put in front, so "25.00" becomes "CHF 25.00". Without a balance, the text shows
                // that a query is running until an error arrives.
                Text(balance?.balance?.let { if (it.contains("CHF")) it else "CHF $it" } ?: if (error == null) "Saldo wird abgefragt …" else "Saldo nicht verfügbar", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                // Local time of the last successful result, in the device's default time format.
                fetchedAt?.let { Text("Abgerufen $it · Boncard", style = MaterialTheme.typography.labelSmall) }
                balance?.let { Text("Gültig bis: ${it.validity} · ${it.status}", style = MaterialTheme.typography.bodySmall) }
                error?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top, modifier = Modifier.padding(horizontal = contentPadding)) {
            // Refresh clears the shown result and error first, so the placeholder and the web view
            // reappear, then raises returnKey to start a new query.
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
            // Lets the user keep the Boncard page visible after a balance has arrived.
            TextButton(onClick = { showWebBalance = !showWebBalance }) { Text(if (showWebBalance) "Ausblenden" else "Boncard anzeigen") }
        }
        Row(modifier = Modifier.padding(horizontal = contentPadding), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            FilterChip(selected = !showHistory, onClick = { showHistory = false }, label = { Text("Karte") })
            FilterChip(selected = showHistory, onClick = { showHistory = true }, label = { Text("Reservationen") })
        }
        // The web page is shown until the first balance arrives, or when the user asked for it.
        // The history tab always hides it.
        val showWeb = !showHistory && (balance == null || showWebBalance)
        // The surface stays composed while hidden (1 dp high) so a running balance query is kept.
        key(card.id, returnKey) {
            val boncardNumber = card.number
            // A success replaces the balance, clears any earlier error and stamps the time. A
            // failure sets only the error, so a balance already received stays on screen.
            BoncardSurface(boncardNumber, onResult = {
                balance = it
                error = null
                fetchedAt = DateFormat.getTimeInstance().format(Date())
            }, onFailure = {
                error = it
            }, modifier = (if (showWeb) Modifier.weight(1f) else Modifier.height(1.dp)).fillMaxWidth()) }
        // History and a visible web page each take the remaining height. When neither is shown, a
        // note and a flexible spacer fill it instead.
        if (showHistory) BoncardHistory(card, model, onRestaurant, Modifier.weight(1f))
        else if (!showWeb) {
            Text("Saldo direkt von Boncard. Eine Kartenzahlung oder Reservation erfolgt separat beim Restaurant.", modifier = Modifier.padding(contentPadding), color = gildeMuted, style = MaterialTheme.typography.bodySmall)
            Spacer(Modifier.weight(1f))
        }
    }
}
