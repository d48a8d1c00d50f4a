/*
 * Completes enter-code pairing by building a repository over the API service and suspending until
 * the code is confirmed. It then persists the returned API key together with the base URL, outlet
 * and printer identifier.
 */
package com.welvavo.printingagent.ui.pairing

import android.content.Context
import androidx.compose.runtime.MutableState
import com.welvavo.printingagent.data.api.ApiClient
import com.welvavo.printingagent.data.repository.PairingRepository
import com.welvavo.printingagent.domain.DeviceManager

/**
 * Waits for the pairing code to be confirmed and stores the received credentials.
 */
internal suspend fun completeEnterCodePairing(
    baseUrl: String,
    context: Context,
    deviceManager: DeviceManager,
    pairingCode: String,
    outletId: String,
    printerIdentifier: String,
    onPairingComplete: () -> Unit,
    isWaiting: MutableState<Boolean>,
    onError: (String) -> Unit
) {
    val apiService = ApiClient.getApiService(baseUrl, context)
    val pairingRepository = PairingRepository(apiService, deviceManager)
    val result = pairingRepository.waitForPairing(
        pairingCode
    )
    // On success, all four save calls run before isWaiting is cleared and onPairingComplete is
    // invoked.
    result.onSuccess { apiKey ->
        deviceManager.saveApiKey(apiKey)
        deviceManager.saveBaseUrl(baseUrl)
        deviceManager.saveOutletId(outletId)
        deviceManager.savePrinterIdentifier(printerIdentifier)
        isWaiting.value = false
        onPairingComplete()
    }
    // A failure also clears isWaiting, so waiting ends on either outcome; a null message falls
    // back to "Pairing failed".
    result.onFailure {
        isWaiting.value = false
        onError(
            it.message ?: "Pairing failed"
        )
    }
}
