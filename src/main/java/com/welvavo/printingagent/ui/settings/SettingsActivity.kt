/*
 * Builds the settings screen: it loads device configuration, finds printers and lets the user
 * choose one. SettingsScreen keeps all screen state in remembered Compose state. On first
 * composition it starts a printer scan, asking for BLUETOOTH_CONNECT first on Android 12 and
 * later. After a scan, the stored printer choice is checked against what was found, and a fallback
 * is saved when needed. The state holders are passed to SettingsScreenContent, which draws the
 * screen, and SettingItem draws one labelled, read-only value. SettingsActivity hosts the screen.
 */
package com.welvavo.printingagent.ui.settings

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.welvavo.printingagent.domain.DeviceManager
import com.welvavo.printingagent.domain.PrinterManager
import com.welvavo.printingagent.domain.PrinterType
import kotlinx.coroutines.launch

@Composable
fun SettingsScreen(
    deviceManager: DeviceManager,
    printerManager: PrinterManager,
    onBack: () -> Unit
) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // These stay null until the coroutine started in the LaunchedEffect below assigns them from
    // deviceManager.
    var apiKey by remember { mutableStateOf<String?>(null) }
    var baseUrl by remember { mutableStateOf<String?>(null) }
    var outletId by remember { mutableStateOf<String?>(null) }
    val printersState = remember { mutableStateOf<List<PrinterType>>(emptyList()) }
    var printers by printersState
    // Read once from the stored choice. An empty string means nothing is selected, which
    // scanPrinters tests with isBlank.
    val selectedPrinterIdState = remember {
        mutableStateOf(printerManager.getSelectedPrinterIdentifier() ?: "")
    }
    var selectedPrinterId by selectedPrinterIdState
    val isScanningPrintersState = remember { mutableStateOf(false) }
    var isScanningPrinters by isScanningPrintersState
    val isTestingPrinterState = remember { mutableStateOf(false) }
    val printerMessageState = remember { mutableStateOf("") }
    var printerMessage by printerMessageState
    // Lets the permission callback reach scanPrinters, which is declared after the launcher.
    var scanPrintersRef: () -> Unit = remember { {} }

    // If permission is denied, only the message is set. The printer list keeps its previous
    // contents and no scan runs.
    val bluetoothPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            scanPrintersRef()
        } else {
            printerMessage = "Bluetooth permission is required to list paired Bluetooth printers."
        }
    }

    // On Android 12 and later without BLUETOOTH_CONNECT, this only requests the permission and
    // returns. The scan then runs from the launcher callback if the user grants it.
    fun scanPrinters() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            bluetoothPermissionLauncher.launch(Manifest.permission.BLUETOOTH_CONNECT)
            return
        }

        // The finally block always clears isScanningPrinters, even when detection throws. If
        // detection throws, printers keeps its previous list because the assignment never happens.
        scope.launch {
            isScanningPrinters = true
            printerMessage = ""
            try {
                printers = printerManager.detectAvailablePrinters()

                // Picks a new selection when none is set or the saved one was not detected. The
                // first AndroidPrint entry wins, otherwise the first printer. Example: three
                // printers are detected, the saved id matches none, and only the second is
                // AndroidPrint, so the second is selected and saved. An empty result sets the
                // selection to "" and saves nothing, so the stored choice is kept.
                if (
                    selectedPrinterId.isBlank() ||
                    printers.none { printerManager.getPrinterIdentifier(it) == selectedPrinterId }
                ) {
                    val preferredAndroidPrint =
                        printers.firstOrNull { it is PrinterType.AndroidPrint } ?: printers.firstOrNull()
                    val identifier = preferredAndroidPrint?.let { printerManager.getPrinterIdentifier(it) }
                    selectedPrinterId = identifier ?: ""
                    if (selectedPrinterId.isNotBlank()) {
                        printerManager.setSelectedPrinterIdentifier(selectedPrinterId)
                    }
                }

                if (printers.isEmpty()) {
                    printerMessage =
                        "No printer detected. Pair Bluetooth printers in Android settings or connect a USB printer."
                }
            } catch (e: Exception) {
                // Falls back to a fixed text when the exception has no message.
                printerMessage = e.message ?: "Could not scan printers."
            } finally {
                isScanningPrinters = false
            }
        }
    }

    // Keyed on the values scanPrinters closes over, so the reference is rebuilt when any of them
    // changes. The permission callback therefore never calls a scan that holds stale values.
    scanPrintersRef = remember(context, bluetoothPermissionLauncher, scope, printerManager) { ::scanPrinters }

    // Runs once when the screen enters composition. scanPrinters returns as soon as it has
    // launched its coroutine, so loading the configuration does not wait for the scan.
    LaunchedEffect(Unit) {
        scanPrinters()
        scope.launch {
            apiKey = deviceManager.getApiKey()
            baseUrl = deviceManager.getBaseUrl()
            outletId = deviceManager.getOutletId()
        }
    }

    // SettingsScreenContent shares these state holders: a tap on a printer there selects it and
    // saves it through setSelectedPrinterIdentifier, as the fallback inside scanPrinters does.
    MaterialTheme {
        Scaffold(
            topBar = { SettingsTopBar(onBack) }
        ) { paddingValues ->
            SettingsScreenContent(
                printerManager, scope, deviceManager, context, bluetoothPermissionLauncher,
                isScanningPrintersState, printerMessageState, printersState, selectedPrinterIdState,
                isTestingPrinterState
            )(paddingValues)
        }
    }
}

/**
 * Draws a label in small semibold text above its value, on a rounded surfaceVariant card that
 * fills the width.
 */
@Composable
fun SettingItem(label: String, value: String) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        color = MaterialTheme.colorScheme.surfaceVariant
    ) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            Text(
                text = label,
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontWeight = FontWeight.SemiBold
            )
            Text(
                text = value,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

class SettingsActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val deviceManager = DeviceManager(this)
        val printerManager = PrinterManager(this)
        // SettingsScreen wraps itself in MaterialTheme.
        setContent { SettingsScreen(deviceManager, printerManager, onBack = { finish() }) }
    }
}
