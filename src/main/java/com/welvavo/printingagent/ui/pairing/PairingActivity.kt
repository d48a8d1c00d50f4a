/*
 * Pairs this device with the back office, one PairingStep at a time: backend URL and outlet id,
 * the printer to use, a pairing code from the backend, then waiting until the back office confirms
 * the code. A completed pairing finishes the activity, back to the dashboard.
 */
package com.welvavo.printingagent.ui.pairing

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.welvavo.printingagent.domain.DeviceManager
import com.welvavo.printingagent.domain.PrinterManager
import com.welvavo.printingagent.domain.PrinterType
import kotlinx.coroutines.launch

class PairingActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both managers are built once per activity creation and passed into the whole screen.
        val deviceManager = DeviceManager(this)
        val printerManager = PrinterManager(this)
        setContent {
            MaterialTheme {
                // finish() returns to the activity that started pairing. From the dashboard, its
                // onResume then reloads the saved settings.
                PairingScreen(deviceManager, printerManager, onPairingComplete = { finish() })
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun PairingScreen(deviceManager: DeviceManager, printerManager: PrinterManager, onPairingComplete: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // remember keeps state only for this composition. A recreated activity starts again at CONFIG,
    // with the URL and outlet re-read from DeviceManager.
    var step by remember { mutableStateOf(PairingStep.CONFIG) }
    var baseUrl by remember { mutableStateOf(deviceManager.getBaseUrl() ?: "") }
    var outletId by remember { mutableStateOf(deviceManager.getOutletId() ?: "") }
    var pairingCode by remember { mutableStateOf("") }
    // These are kept as MutableState objects, not delegates, because detectPrinters and
    // completeEnterCodePairing receive them and write to them.
    val isLoading = remember { mutableStateOf(false) }
    val isWaiting = remember { mutableStateOf(false) }
    val detectedPrinters = remember { mutableStateOf<List<PrinterType>>(emptyList()) }
    val selectedPrinter = remember { mutableStateOf<PrinterType?>(null) }
    // An empty string means no error. The text at the bottom shows only when it is not blank.
    val errorMessage = remember { mutableStateOf("") }

    Scaffold(topBar = { TopAppBar(title = { Text("Pair device") }) }) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Only the current step's controls are composed. The error text after this block is
            // shared by all steps.
            when (step) {
                PairingStep.CONFIG -> {
                    OutlinedTextField(
                        value = baseUrl,
                        onValueChange = { baseUrl = it },
                        label = { Text("Backend URL") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth()
                    )
                    OutlinedTextField(
                        value = outletId,
                        onValueChange = { outletId = it },
                        label = { Text("Outlet ID") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth()
                    )
                    // isBlank also rejects input made only of spaces. Values are trimmed only when
                    // they are passed on in later steps.
                    Button(onClick = {
                        if (baseUrl.isBlank() || outletId.isBlank()) {
                            errorMessage.value = "Enter both the backend URL and the outlet ID."
                        } else {
                            errorMessage.value = ""
                            // The step switches before detection is launched, so the selection
                            // screen appears at once while detectPrinters fills the list.
                            step = PairingStep.PRINTER_SELECTION
                            scope.launch {
                                detectPrinters(printerManager, isLoading, detectedPrinters, selectedPrinter, errorMessage)
                            }
                        }
                    }) { Text("Next") }
                }

                PairingStep.PRINTER_SELECTION -> {
                    Text("Choose the printer this device prints to.")
                    if (isLoading.value) {
                        CircularProgressIndicator()
                    } else if (detectedPrinters.value.isEmpty() && errorMessage.value.isBlank()) {
                        Text("No printers found. Pair a Bluetooth printer or connect a USB printer, then try again.")
                    }
                    detectedPrinters.value.forEach { printer ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .selectable(selected = printer == selectedPrinter.value) { selectedPrinter.value = printer },
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            RadioButton(selected = printer == selectedPrinter.value, onClick = null)
                            Text(printerManager.getPrinterDisplayName(printer))
                        }
                    }
                    // Next stays disabled until a printer is picked. That is what keeps the !! in
                    // REQUEST_CODE from throwing.
                    Button(onClick = { step = PairingStep.REQUEST_CODE }, enabled = selectedPrinter.value != null) {
                        Text("Next")
                    }
                }

                PairingStep.REQUEST_CODE -> {
                    val printer = selectedPrinter.value!!
                    Text("Printer: ${printerManager.getPrinterDisplayName(printer)}")
                    // Gets the trimmed URL and outlet and is disabled while isLoading is true.
                    // onCodeReceived stores the code, clears the error and moves to ENTER_CODE.
                    PairingComposeLambda(
                        baseUrl = baseUrl.trim(),
                        outletId = outletId.trim(),
                        selectedPrinter = printer,
                        printerManager = printerManager,
                        deviceManager = deviceManager,
                        enabled = !isLoading.value,
                        onLoadingChange = { isLoading.value = it },
                        onCodeReceived = {
                            pairingCode = it
                            errorMessage.value = ""
                            step = PairingStep.ENTER_CODE
                        },
                        onError = { errorMessage.value = it },
                        changed = 0
                    ).invoke(currentComposer, 0)
                    if (isLoading.value) CircularProgressIndicator()
                }

                PairingStep.ENTER_CODE -> {
                    Text("Pairing code")
                    Text(pairingCode, style = MaterialTheme.typography.displaySmall)
                    Text("Confirm this code in the back office, then tap Complete pairing.")
                    // isWaiting is set before launching, which disables the button so a second tap
                    // can't start another wait.
                    Button(
                        onClick = {
                            isWaiting.value = true
                            errorMessage.value = ""
                            scope.launch {
                                // Uses the same trimmed values as the code request, and turns the
                                // selected printer into its stored identifier form.
                                completeEnterCodePairing(
                                    baseUrl = baseUrl.trim(),
                                    context = context,
                                    deviceManager = deviceManager,
                                    pairingCode = pairingCode,
                                    outletId = outletId.trim(),
                                    printerIdentifier = printerManager.getPrinterIdentifier(selectedPrinter.value!!),
                                    onPairingComplete = onPairingComplete,
                                    isWaiting = isWaiting,
                                    onError = { errorMessage.value = it }
                                )
                            }
                        },
                        enabled = !isWaiting.value
                    ) {
                        Text(if (isWaiting.value) "Waiting for confirmation..." else "Complete pairing")
                    }
                }
            }
            // Errors from any step appear below that step's controls in the error colour.
            if (errorMessage.value.isNotBlank()) {
                Text(errorMessage.value, color = MaterialTheme.colorScheme.error)
            }
        }
    }
}
