/*
 * Requests a pairing code for the chosen printer by resolving its identifier and asking the
 * repository for a code. The code goes to onCodeReceived, or the error text to onError, and
 * onLoadingChange brackets the whole request.
 */
package com.welvavo.printingagent.ui.pairing

import android.content.Context
import com.welvavo.printingagent.data.api.ApiClient
import com.welvavo.printingagent.data.repository.PairingRepository
import com.welvavo.printingagent.domain.DeviceManager
import com.welvavo.printingagent.domain.PrinterManager
import com.welvavo.printingagent.domain.PrinterType

/**
 * Step 3: Request pairing code
 */
internal suspend fun requestPairingCodeStep(
    onLoadingChange: (Boolean) -> Unit,
    baseUrl: String,
    context: Context,
    deviceManager: DeviceManager,
    printerManager: PrinterManager,
    selectedPrinter: PrinterType,
    onCodeReceived: (String) -> Unit,
    onError: (String) -> Unit
) {
    onLoadingChange(true)
    try {
        val apiService = ApiClient.getApiService(
            baseUrl,
            context
        )
        val pairingRepository = PairingRepository(
            apiService,
            deviceManager
        )
        // The identifier comes from printerManager for selectedPrinter and is sent along with
        // baseUrl.
        val printerIdentifier =
            printerManager.getPrinterIdentifier(
                selectedPrinter
            )

        val result = pairingRepository.requestPairingCode(
            baseUrl, printerIdentifier
        )

        result.onSuccess { pairingCode ->
            onCodeReceived(pairingCode)
        }

        // A failed Result reports its message or "Unknown error"; exceptions thrown outside the
        // Result are not caught here and reach the caller.
        result.onFailure { error ->
            onError(error.message ?: "Unknown error")
        }

    } finally {
        // Loading is switched off here, so it resets even when an exception escapes.
        onLoadingChange(false)
    }
}
