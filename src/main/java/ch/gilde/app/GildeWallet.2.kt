package ch.gilde.app

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Photo
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import com.google.mlkit.vision.common.InputImage

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GildeWallet(vault: CardVault, onBack: () -> Unit) {
    val context = LocalContext.current
    var message by remember { mutableStateOf<String?>(null) }
    // The list is read from the vault once and afterwards changes only through save.
    var cards by remember { mutableStateOf(vault.cards()) }
    var showAddSheet by remember { mutableStateOf(false) }
    var newNumber by remember { mutableStateOf("") }
    var newLabel by remember { mutableStateOf("") }
    var selectedCard by remember { mutableStateOf<GiftCard?>(null) }
    var selectedRestaurant by remember { mutableStateOf<Restaurant?>(null) }
    var showRestaurants by remember { mutableStateOf(false) }
    var checkingBalance by remember { mutableStateOf(false) }
    var balanceLink by remember { mutableStateOf<String?>(null) }
    var readingPhoto by remember { mutableStateOf(false) }

    // A scanned card number fills the input, a balance link is kept for the balance check.
    fun acceptScan(payload: CardScanPayload?) {
        when (payload) {
            is CardScanPayload.Number -> newNumber = payload.number
            is CardScanPayload.BalanceLink -> balanceLink = payload.url
            // Covers a missing code, a failed scan and content that doesn't parse as a card
            // payload.
            null -> message =
                "Kein unterst\u00fctzter Karten-QR-Code. Bitte die 16-stellige Nummer von der Kartenr\u00fcckseite eingeben."
        }
    }

    // Persists first and updates the list only if the vault accepted it, so the screen never shows
    // a card that wasn't stored. On failure the list stays as it was and false keeps the sheet
    // open with the entered number.
    fun save(updated: List<GiftCard>): Boolean = runCatching {
        vault.save(updated)
        cards = updated
        true
    }.getOrElse {
        message = "Karten konnten nicht sicher gespeichert werden."
        false
    }

    val photoPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // Disables the photo button until the read finishes, so a second pick can't start while
        // one is running.
        readingPhoto = true
        val image = runCatching { InputImage.fromFilePath(context, uri) }.getOrNull()
        // An unreadable file is reported like an image without a supported code, and the busy
        // state is reset here because no scan task will complete.
        if (image == null) {
            readingPhoto = false
            acceptScan(null)
            return@rememberLauncherForActivityResult
        }
        // Only the first QR code found is used; any further codes in the photo are ignored.
        BarcodeScanning.getClient(
            BarcodeScannerOptions.Builder().setBarcodeFormats(Barcode.FORMAT_QR_CODE).build()
        ).process(image)
            .addOnSuccessListener { barcodes ->
                acceptScan(barcodes.firstOrNull()?.rawValue?.let(::parseCardScanPayload))
            }
            .addOnFailureListener { acceptScan(null) }
            .addOnCompleteListener { readingPhoto = false }
    }

    // Back first closes an open card, then leaves the wallet.
    BackHandler {
        if (selectedCard != null) {
            selectedCard = null
        } else {
            onBack()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Gilde") },
                navigationIcon = {
                    IconButton(onClick = {
                        if (selectedCard != null) {
                            selectedCard = null
                        } else {
                            onBack()
                        }
                    }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                }
            )
        }
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .padding(innerPadding)
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // A message stays visible until another message replaces it.
            message?.let { text ->
                Text(text, color = gildeMuted, style = MaterialTheme.typography.bodySmall)
            }
            cards.forEach { card ->
                Text(
                    text = card.label,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { selectedCard = card }
                )
            }
            Button(onClick = { showAddSheet = true }, modifier = Modifier.fillMaxWidth()) {
                Text("Karte hinzuf\u00fcgen")
            }
        }
    }

    if (showAddSheet) {
        ModalBottomSheet(onDismissRequest = { showAddSheet = false }) {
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
                OutlinedButton(
                    onClick = {
                        val options = GmsBarcodeScannerOptions.Builder()
                            .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
                            .enableAutoZoom()
                            .build()
                        GmsBarcodeScanning.getClient(context, options).startScan()
                            .addOnSuccessListener { barcode ->
                                acceptScan(barcode.rawValue?.let(::parseCardScanPayload))
                            }
                            .addOnFailureListener {
                                // Only a scanner failure lands here; a scan that succeeds with
                                // unusable content goes through acceptScan instead.
                                message =
                                    "Der QR-Scanner ist gerade nicht verf\u00fcgbar. Bitte die Kartennummer eingeben."
                            }
                    },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("QR-Code scannen")
                }
                OutlinedButton(
                    onClick = {
                        photoPicker.launch(
                            PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                        )
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !readingPhoto
                ) {
                    Icon(Icons.Default.Photo, contentDescription = null)
                    Text(if (readingPhoto) " Foto wird gelesen \u2026" else " QR-Code aus Foto lesen")
                }
                Button(
                    onClick = {
                        if (cards.any { card -> card.number == newNumber }) {
                            message = "Diese Karte ist bereits hinterlegt."
                        } else {
                            // A blank or whitespace-only name falls back to the default label.
                            val label = newLabel.ifBlank { "Meine Gilde-Karte" }
                            // The number is cleared and the sheet closed only after a successful
                            // save; a failed save leaves both for another try.
                            if (save(cards + GiftCard(number = newNumber, label = label))) {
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
    }
}
