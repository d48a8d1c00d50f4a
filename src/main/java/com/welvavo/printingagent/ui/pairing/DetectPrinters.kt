/*
 * Runs printer detection and publishes the list, a default selection and any error through the
 * caller's MutableState holders.
 */
package com.welvavo.printingagent.ui.pairing

import androidx.compose.runtime.MutableState
import com.welvavo.printingagent.domain.PrinterManager
import com.welvavo.printingagent.domain.PrinterType
import timber.log.Timber

/**
 * Detect available printers
 */
internal suspend fun detectPrinters(
    printerManager: PrinterManager,
    isLoading:  MutableState<Boolean>,
    detectedPrinters:  MutableState<List<PrinterType>>,
    selectedPrinter:  MutableState<PrinterType?>,
    errorMessage:  MutableState<String>
) {
    try {
        isLoading.value = true
        val printers = printerManager.detectAvailablePrinters()
        detectedPrinters.value = printers
        // An empty result leaves selectedPrinter unchanged rather than clearing it; otherwise the
        // first detected printer becomes the default.
        if (printers.isNotEmpty()) {
            selectedPrinter.value = printers.first()
        }
    } catch (e: Exception) {
        errorMessage.value = "Failed to detect printers: ${e.message}"
        Timber.e(e, "Error detecting printers")
    } finally {
        // Resets isLoading whether detection succeeds or throws.
        isLoading.value = false
    }
}
