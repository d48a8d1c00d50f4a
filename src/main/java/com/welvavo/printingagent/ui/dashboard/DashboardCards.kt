/*
 * The dashboard's cards: setup prompt, device status, configuration, printer, quick actions,
 * service status and the detected printers to choose from.
 */
package com.welvavo.printingagent.ui.dashboard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.welvavo.printingagent.domain.PrinterManager
import com.welvavo.printingagent.domain.PrinterType

/**
 * Shared frame for every card: full width, 16dp padding, 8dp between the title and each content
 * row.
 */
@Composable
private fun DashboardCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(text = title, style = MaterialTheme.typography.titleMedium)
            content()
        }
    }
}

@Composable
internal fun SetupNeededCard(onSetupClick: () -> Unit) {
    DashboardCard("Setup needed") {
        Text("Pair this device with the back office to start printing.")
        Button(onClick = onSetupClick) { Text("Set up device") }
    }
}

/**
 * A null device id shows as "-".
 */
@Composable
internal fun DeviceStatusCard(deviceId: String?, isConfigured: Boolean, isRunning: Boolean) {
    DashboardCard("Device status") {
        Text("Device ID: ${deviceId ?: "-"}")
        Text(if (isConfigured) "Configured" else "Not configured")
        Text(if (isRunning) "Running" else "Stopped")
    }
}

/**
 * printerType is the display text. "Not paired yet" is added above the rows rather than replacing
 * them, so null values still show as "-".
 */
@Composable
internal fun ConfigurationCard(baseUrl: String?, outletId: String?, printerType: String?, isConfigured: Boolean) {
    DashboardCard("Configuration") {
        if (!isConfigured) Text("Not paired yet")
        Text("Backend: ${baseUrl ?: "-"}")
        Text("Outlet: ${outletId ?: "-"}")
        Text("Printer: ${printerType ?: "-"}")
    }
}

@Composable
internal fun PrinterCard(printerInfo: String?) {
    DashboardCard("Printer") {
        Text(printerInfo ?: "No printer selected")
    }
}

/**
 * Each button only calls its callback. Cashier is the filled primary button, and the other two are
 * outlined.
 */
@Composable
internal fun DashboardQuickActions(onCashierClick: () -> Unit, onTestPrint: () -> Unit, onViewLogs: () -> Unit) {
    DashboardCard("Quick actions") {
        Button(onClick = onCashierClick, modifier = Modifier.fillMaxWidth()) { Text("Cashier") }
        OutlinedButton(onClick = onTestPrint, modifier = Modifier.fillMaxWidth()) { Text("Test print") }
        OutlinedButton(onClick = onViewLogs, modifier = Modifier.fillMaxWidth()) { Text("Settings & logs") }
    }
}

/**
 * A null lastPollTime shows as "never".
 */
@Composable
internal fun ServiceStatusCard(isRunning: Boolean, lastPollTime: String?) {
    DashboardCard("Print service") {
        Text(if (isRunning) "Polling for print jobs" else "Not running")
        Text("Last poll: ${lastPollTime ?: "never"}")
    }
}

@Composable
internal fun ActionButtonsSection(printerManager: PrinterManager, detectedPrinters: List<PrinterType>) {
    // remember has no keys, so the stored choice is read once per composition. After that only
    // clicks in this card change selectedId.
    var selectedId by remember { mutableStateOf(printerManager.getSelectedPrinterIdentifier()) }
    DashboardCard("Detected printers") {
        detectedPrinters.forEach { printer ->
            val id = printerManager.getPrinterIdentifier(printer)
            val name = printerManager.getPrinterDisplayName(printer)
            OutlinedButton(
                onClick = {
                    printerManager.setSelectedPrinterIdentifier(id)
                    selectedId = id
                },
                modifier = Modifier.fillMaxWidth()
            ) {
                // The selected printer is matched by identifier string, so an equal printer
                // detected again still shows as selected.
                Text(if (id == selectedId) "$name (selected)" else "Use $name")
            }
        }
    }
}
