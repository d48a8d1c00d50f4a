/*
 * The body PairingComposeLambda runs with the active Composer: a "Request pairing code" button
 * that asks the backend for a code for the chosen printer through requestPairingCodeStep.
 */
package com.welvavo.printingagent.ui.pairing

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import com.welvavo.printingagent.domain.DeviceManager
import com.welvavo.printingagent.domain.PrinterManager
import com.welvavo.printingagent.domain.PrinterType
import kotlinx.coroutines.launch

@Suppress("UNUSED_PARAMETER")
internal fun PairingContent(
    baseUrl: String,
    outletId: String,
    selectedPrinter: PrinterType,
    printerManager: PrinterManager,
    deviceManager: DeviceManager,
    enabled: Boolean,
    onLoadingChange: (Boolean) -> Unit,
    onCodeReceived: (String) -> Unit,
    onError: (String) -> Unit,
    changed: Int,
    composer: Composer,
    changed1: Int
) {
    val content: @Composable () -> Unit = {
        val context = LocalContext.current
        val scope = rememberCoroutineScope()
        Button(
            onClick = {
                scope.launch {
                    // requestPairingCodeStep lets exceptions outside its Result through (a malformed
                    // URL, for one): they are shown like its own failures.
                    try {
                        requestPairingCodeStep(
                            onLoadingChange, baseUrl, context, deviceManager, printerManager,
                            selectedPrinter, onCodeReceived, onError
                        )
                    } catch (e: Exception) {
                        onError(e.message ?: "Could not request a pairing code")
                    }
                }
            },
            enabled = enabled
        ) {
            Text("Request pairing code")
        }
    }
    @Suppress("UNCHECKED_CAST")
    (content as (Composer, Int) -> Unit)(composer, changed1)
}
