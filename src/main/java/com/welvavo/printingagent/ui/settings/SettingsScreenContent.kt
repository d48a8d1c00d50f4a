/*
 * Renders a scrollable printer settings screen whose state all lives in MutableState holders
 * supplied by the caller, so each `.value` read here recomposes when any other code writes that
 * holder. Scanning fills `printers`. Tapping a row writes `selectedPrinterId` and also passes it
 * to PrinterManager. The test button looks the chosen printer up again by that identifier and then
 * launches a test in the injected CoroutineScope. `printerMessage` is the single status line that
 * scan, selection and test all write to. `isScanningPrinters` and `isTestingPrinter` decide which
 * buttons are enabled.
 */
package com.welvavo.printingagent.ui.settings

import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.welvavo.printingagent.domain.DeviceManager
import com.welvavo.printingagent.domain.PrinterManager
import com.welvavo.printingagent.domain.PrinterType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Owns no state of its own: every field is injected, and the screen is emitted by calling the
 * instance like a function with the host's padding.
 */
class SettingsScreenContent(
    private val printerManager: PrinterManager,
    private val scope: CoroutineScope,
    private val deviceManager: DeviceManager,
    private val context: Context,
    private val bluetoothPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val isScanningPrinters: MutableState<Boolean>,
    private val printerMessage: MutableState<String>,
    private val printers: MutableState<List<PrinterType>>,
    private val selectedPrinterId: MutableState<String>,
    private val isTestingPrinter: MutableState<Boolean>
) {
    /**
     * `paddingValues` is applied outside the scroll so the content clears the host's bars. The
     * extra 16.dp is applied inside the scroll, so it moves with the content.
     */
    @Composable
    operator fun invoke(paddingValues: PaddingValues) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "Printer Settings",
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold
            )
            Text(
                text = "Detect a Bluetooth or USB printer connected to this Android device.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )

            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The click handler is rebuilt only when one of the four keyed inputs changes. The
                // state holders are not keys, and for this instance they are fixed vals. The
                // button is disabled while a scan is running, so a second scan cannot be started
                // on top of the first.
                OutlinedButton(
                    onClick = remember(context, bluetoothPermissionLauncher, scope, printerManager) {
                        ScanPrintersAction(
                            context = context,
                            bluetoothPermissionLauncher = bluetoothPermissionLauncher,
                            scope = scope,
                            printerManager = printerManager,
                            isScanningPrinters = isScanningPrinters,
                            printerMessage = printerMessage,
                            printers = printers,
                            selectedPrinterId = selectedPrinterId,
                        )
                    },
                    enabled = !isScanningPrinters.value
                ) {
                    ScanButtonLabel(isScanningPrinters = isScanningPrinters)
                }
                // The shortcut to the system Bluetooth settings is shown only on API 31
                // (VERSION_CODES.S) and newer. Older devices see the scan button alone.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    OutlinedButton(
                        onClick = {
                            context.startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS))
                        }
                    ) {
                        Text("Bluetooth Settings")
                    }
                }
            }

            // The hint appears only when the list is empty and no scan is running. An empty list
            // during a scan shows nothing here.
            if (printers.value.isEmpty() && isScanningPrinters.value.not()) {
                Text(
                    text = "No printers detected yet. Pair a Bluetooth printer in Android settings or connect a USB printer.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }

            // Row identity is the string from `getPrinterIdentifier`, not the PrinterType object.
            // Because the highlight compares strings, it stays on a printer after a rescan as long
            // as that printer yields the same identifier.
            printers.value.forEach { printer ->
                val printerId = printerManager.getPrinterIdentifier(printer)
                // A tap updates the local selection and PrinterManager in that order, then writes
                // the display name to the status line. A row is highlighted with
                // `primaryContainer` exactly when its identifier equals the current selection.
                Surface(
                    onClick = {
                        selectedPrinterId.value = printerId
                        printerManager.setSelectedPrinterIdentifier(printerId)
                        printerMessage.value = "Selected ${printerManager.getPrinterDisplayName(printer)}"
                    },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(8.dp),
                    color = if (printerId == selectedPrinterId.value)
                        MaterialTheme.colorScheme.primaryContainer
                    else
                        MaterialTheme.colorScheme.surfaceVariant
                ) {
                    PrinterItemContent(
                        printerId = printerId,
                        printerManager = printerManager,
                        printer = printer,
                        selectedPrinterId = selectedPrinterId,
                        printerMessage = printerMessage,
                    )
                }
            }

            // The printer is looked up again from the current list at click time. If `findPrinter`
            // returns null for the stored identifier, for example because a rescan left the list
            // empty, the user gets the prompt and no test is started. The button is enabled only
            // with a non-blank selection and while neither a test nor a scan is running.
            Button(
                onClick = {
                    val selected = printerManager.findPrinter(printers.value, selectedPrinterId.value)
                    if (selected == null) {
                        printerMessage.value = "Detect and select a printer before testing."
                    } else {
                        // The click returns at once without awaiting the test. Any outcome reaches
                        // the screen only through the `isTestingPrinter` and `printerMessage`
                        // holders handed to `testPrinter`.
                        scope.launch {
                            testPrinter(
                                printerManager = printerManager,
                                printer = selected,
                                isTestingPrinter = isTestingPrinter,
                                printerMessage = printerMessage
                            )
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = selectedPrinterId.value.isNotBlank() && !isTestingPrinter.value && !isScanningPrinters.value
            ) {
                TestPrinterButtonLabel(isTestingPrinter = isTestingPrinter)
            }

            // A blank message hides the status line entirely instead of leaving an empty gap.
            if (printerMessage.value.isNotBlank()) {
                Text(
                    text = printerMessage.value,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }

            Divider(modifier = Modifier.padding(vertical = 8.dp))

            // Action buttons
            Text(
                text = "Actions",
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold
            )

            // Refresh is not gated on the scan or test flags, so it can be launched at any moment.
            // It does not write to `printerMessage`, so nothing on this screen reports its result.
            Button(
                onClick = {
                    scope.launch {
                        refreshDevices(deviceManager)
                    }
                },
                modifier = Modifier.fillMaxWidth().height(48.dp),
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.error
                )
            ) {
                Text(
                    text = "Refresh devices",
                    color = MaterialTheme.colorScheme.onError
                )
            }

            Divider(modifier = Modifier.padding(vertical = 8.dp))

            // App info
            Text(
                text = "About",
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold
            )

            // These rows show literal strings written here; nothing is read from package metadata.
            SettingItem("Version", "1.0.0")
            SettingItem("App Name", "PrimePOS")
        }
    }
}
