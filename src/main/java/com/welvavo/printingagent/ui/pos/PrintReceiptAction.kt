/*
 * Prints the pending receipt text. It picks one of the printers that PrinterManager detects,
 * builds ESC/POS data from the text, sends both to the printer, and reports the outcome through
 * the sale message state.
 */
package com.welvavo.printingagent.ui.pos

import androidx.compose.runtime.MutableState
import com.welvavo.printingagent.domain.PrinterManager
import com.welvavo.printingagent.domain.PrinterType

internal class PrintReceiptAction(
    private val printerManager: PrinterManager,
    private val pendingReceiptText: MutableState<String?>,
    private val saleMessage: MutableState<String?>,
    private val pendingReceiptNumber: MutableState<String?>
) {
    suspend operator fun invoke() {
        // With no pending text, nothing runs and no message is set.
        val receiptText = pendingReceiptText.value ?: return
        val printers = printerManager.detectAvailablePrinters()
        // Saved printer first, then any non-system printer, then whatever is available.
        val printer =
            printerManager.findPrinter(printers, printerManager.getSelectedPrinterIdentifier())
                ?: printers.firstOrNull { it !is PrinterType.AndroidPrint }
                ?: printers.firstOrNull()
        // When no printer is found, the pending receipt number and text are kept, so a later call
        // can print the same receipt.
        if (printer == null) {
            saleMessage.value = "No printer available. Pair or connect a printer in Settings."
            return
        }
        val data = buildEscPosReceipt(receiptText)
        val success = printerManager.printReceipt(printer, data, receiptText)
        saleMessage.value =
            if (success) {
                "Receipt sent to ${printerManager.getPrinterDisplayName(printer)}."
            } else {
                "Printing failed. You can still download the receipt."
            }
        // Pending state is cleared after a failed print as well as after a successful one.
        pendingReceiptNumber.value = null
        pendingReceiptText.value = null
    }
}
