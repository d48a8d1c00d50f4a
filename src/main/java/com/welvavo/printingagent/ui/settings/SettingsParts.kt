/*
 * The parts the settings screen draws and runs: the top bar, the scan button's action and label,
 * one printer row, the test print and its label, and the refresh that clears this device's
 * pairing so it must be paired again.
 */
package com.welvavo.printingagent.ui.settings

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.welvavo.printingagent.domain.DeviceManager
import com.welvavo.printingagent.domain.PrinterManager
import com.welvavo.printingagent.domain.PrinterType
import com.welvavo.printingagent.ui.pos.buildEscPosReceipt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun SettingsTopBar(onBack: () -> Unit) {
    TopAppBar(
        title = { Text("Settings") },
        navigationIcon = {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
            }
        }
    )
}

/**
 * The scan button's action, with SettingsScreen's scanPrinters rule: on Android 12 and later
 * without BLUETOOTH_CONNECT it only asks for it (SettingsScreen's launcher callback scans once it
 * is granted, or shows why not); otherwise it scans in scope and saves a fallback selection when
 * none is set or the saved one was not found: the first AndroidPrint entry, else the first printer.
 */
internal class ScanPrintersAction(
    private val context: Context,
    private val bluetoothPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val scope: CoroutineScope,
    private val printerManager: PrinterManager,
    private val isScanningPrinters: MutableState<Boolean>,
    private val printerMessage: MutableState<String>,
    private val printers: MutableState<List<PrinterType>>,
    private val selectedPrinterId: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            bluetoothPermissionLauncher.launch(Manifest.permission.BLUETOOTH_CONNECT)
            return
        }
        scope.launch {
            isScanningPrinters.value = true
            printerMessage.value = ""
            try {
                val found = printerManager.detectAvailablePrinters()
                printers.value = found
                if (printerManager.findPrinter(found, selectedPrinterId.value) == null) {
                    val fallback = found.firstOrNull { it is PrinterType.AndroidPrint } ?: found.firstOrNull()
                    selectedPrinterId.value = fallback?.let { printerManager.getPrinterIdentifier(it) } ?: ""
                    if (selectedPrinterId.value.isNotBlank()) printerManager.setSelectedPrinterIdentifier(selectedPrinterId.value)
                }
                if (found.isEmpty()) {
                    printerMessage.value =
                        "No printer detected. Pair Bluetooth printers in Android settings or connect a USB printer."
                }
            } catch (e: Exception) {
                printerMessage.value = e.message ?: "Could not scan printers."
            } finally {
                isScanningPrinters.value = false
            }
        }
    }
}

@Composable
internal fun ScanButtonLabel(isScanningPrinters: MutableState<Boolean>) {
    Text(if (isScanningPrinters.value) "Scanning..." else "Scan printers")
}

@Suppress("UNUSED_PARAMETER")
@Composable
internal fun PrinterItemContent(
    printerId: String,
    printerManager: PrinterManager,
    printer: PrinterType,
    selectedPrinterId: MutableState<String>,
    printerMessage: MutableState<String>
) {
    Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(text = printerManager.getPrinterDisplayName(printer), fontWeight = FontWeight.SemiBold)
        Text(text = printerId, style = MaterialTheme.typography.bodySmall)
        if (printerId == selectedPrinterId.value) {
            Text(text = "Selected", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.primary)
        }
    }
}

/** Prints a short test receipt to the printer and reports the outcome in printerMessage. */
internal suspend fun testPrinter(
    printerManager: PrinterManager,
    printer: PrinterType,
    isTestingPrinter: MutableState<Boolean>,
    printerMessage: MutableState<String>
) {
    isTestingPrinter.value = true
    printerMessage.value = ""
    val name = printerManager.getPrinterDisplayName(printer)
    val text = "PrimePOS test print\n$name\nThe printer is working.\n"
    val success = printerManager.printReceipt(printer, buildEscPosReceipt(text), text)
    printerMessage.value = if (success) "Test print sent to $name." else "Test print to $name failed."
    isTestingPrinter.value = false
}

@Composable
internal fun TestPrinterButtonLabel(isTestingPrinter: MutableState<Boolean>) {
    Text(if (isTestingPrinter.value) "Printing test..." else "Test printer")
}

/** Clears this device's stored pairing (API key, backend, outlet, printer), so it must be paired again. */
@Suppress("RedundantSuspendModifier")
internal suspend fun refreshDevices(deviceManager: DeviceManager) {
    deviceManager.clear()
}
