/*
 * Wraps a fixed set of pairing inputs as a function of a Composer and an Int, so they can be
 * passed where a composable lambda is expected. Each call forwards every captured value unchanged
 * to PairingContent.
 */
package com.welvavo.printingagent.ui.pairing

import androidx.compose.runtime.Composer
import com.welvavo.printingagent.domain.DeviceManager
import com.welvavo.printingagent.domain.PrinterManager
import com.welvavo.printingagent.domain.PrinterType

class PairingComposeLambda(
    private val baseUrl: String,
    private val outletId: String,
    private val selectedPrinter: PrinterType,
    private val printerManager: PrinterManager,
    private val deviceManager: DeviceManager,
    private val enabled: Boolean,
    private val onLoadingChange: (Boolean) -> Unit,
    private val onCodeReceived: (String) -> Unit,
    private val onError: (String) -> Unit,
    private val changed: Int
) : Function2<Composer, Int, Unit> {
    /**
     * p1 is the active Composer and p2 an Int passed straight through; changed is passed by
     * position just before them, after the named arguments.
     */
    override fun invoke(p1: Composer, p2: Int) {
        PairingContent(
            baseUrl = baseUrl,
            outletId = outletId,
            selectedPrinter = selectedPrinter,
            printerManager = printerManager,
            deviceManager = deviceManager,
            enabled = enabled,
            onLoadingChange = onLoadingChange,
            onCodeReceived = onCodeReceived,
            onError = onError,
            changed,
            p1,
            p2
        )
    }
}
