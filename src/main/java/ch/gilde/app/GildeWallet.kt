package ch.gilde.app

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GildeWallet(
    vm: GildeModel,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val vault = remember { CardVault(context) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    // remember runs vault.load() once. If the read fails, the error dialog is raised and the list
    // starts empty rather than the screen failing.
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
                // InputImage.fromFilePath can throw before any Task exists. The runCatching below
                // catches that, and the listeners are attached only when this call returns.
                scanner.process(InputImage.fromFilePath(context, uri))
                    .addOnSuccessListener { barcodes ->
                        if (!isAddSheetShown(showAddSheet)) return@addOnSuccessListener

                        // A null rawValue or a payload that parseCardScanPayload rejects is
                        // skipped. distinct() keeps one card printed twice in the photo from
                        // counting as two. For example, three QR codes with two identical card
                        // payloads give one payload.
                        val payloads = barcodes.mapNotNull { barcode -> barcode.rawValue?.let { parseCardScanPayload(it) } }
                            .distinct()
                        // Only exactly one card is accepted. With zero or several distinct
                        // payloads the scan is refused, because choosing one would be a guess.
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
                        if (isAddSheetShown(showAddSheet)) {
                            setErrorMessage(
                                errorMessage,
                                "Das Foto konnte nicht gelesen werden. Bitte ein anderes Foto wählen oder die Nummer eingeben.",
                            )
                        }
                    }
                    .addOnCompleteListener {
                        // The complete listener runs after success and after failure. This is the
                        // single place where the asynchronous path releases the scanner and clears
                        // the scanning flag.
                        scanner.close()
                        setScanning(isScanning, false)
                    }
            }.onFailure {
                // On this synchronous failure no Task listener will ever run, so the scanner is
                // closed and the spinner cleared here instead.
                scanner.close()
                setScanning(isScanning, false)
                setErrorMessage(errorMessage, "Das Foto konnte nicht geöffnet werden.")
            }
        },
    )
    // The restaurant detail replaces the whole screen. The early return below skips the
    // BackHandler, the sheet and every dialog while it is shown, including the error dialog.
    val restaurantToShow = selectedRestaurantOf(selectedRestaurant)
    if (restaurantToShow != null) {
        RestaurantDetailScreen(
            restaurantToShow,
            vm,
            { setSelectedRestaurant(selectedRestaurant, null) },
        )
        return
    }

    // Back is registered only after the restaurant check, so it applies to the card list and the
    // single-card view.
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
                    onClick = { leaveCardOrScreen(onBack, selected) },
                    content = { BackArrowIcon() },
                )
            },
            actions = {
                if (selectedCardOf(selected) != null) {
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

        // A selected card replaces the list. return@Column leaves only this Column, so the sheet
        // and the dialogs below are still composed.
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
                    // takeLast(4) returns the whole number when it has fewer than four characters.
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
            // This is shown only when there are no cards. It sits between the empty list and the
            // add button.
            if (giftsOf(gifts).isEmpty()) {
                Text(
                    "Deine Gilde-Karte immer dabei. Füge deine Karte mit ihrer 16-stelligen Nummer oder per QR-Code hinzu.",
                    modifier = Modifier.padding(vertical = 18.dp),
                )
            }
            // Both fields are cleared before opening, so input from an earlier attempt never
            // reappears.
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
        // Dismissing clears only the number. The code is reset the next time the sheet is opened
        // through the button above.
        ModalBottomSheet(
            onDismissRequest = {
                setCardNumber(cardNumber, "")
                setAddSheetShown(showAddSheet, false)
            },
            containerColor = gildeBackground,
        ) {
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
    // usePlatformDefaultWidth = false lets the Surface below fill the whole screen instead of the
    // platform's default dialog width.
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

    if (isDeleteDialogShown(showDeleteDialog)) {
        // While removal runs, neither an outside tap nor the buttons can close the dialog, so the
        // removal finishes with its dialog still visible.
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

    // This dialog is shown whenever errorMessage is set. Both dismissing it and OK clear the
    // message, which removes the dialog.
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
