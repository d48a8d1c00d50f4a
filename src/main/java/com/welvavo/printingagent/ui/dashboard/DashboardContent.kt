/*
 * Renders the dashboard body: a centered spinner while loading, otherwise a scrolling column of
 * status and action cards. All data arrives as parameters, and the only state held here is the
 * scroll position. Whether apiKey is null decides both the setup prompt and the configured flags
 * the cards receive. The order of calls in the column is the on-screen order.
 */
package com.welvavo.printingagent.ui.dashboard

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.welvavo.printingagent.domain.PrinterManager
import com.welvavo.printingagent.domain.PrinterType
import com.welvavo.printingagent.ui.pos.CashierActivity

@Composable
internal fun DashboardContent(
    paddingValues: PaddingValues,
    isLoading: Boolean,
    apiKey: String?,
    deviceId: String?,
    baseUrl: String?,
    isServiceRunning: Boolean,
    isPolling: Boolean,
    outletId: String?,
    printerInfo: String?,
    lastPollTime: String?,
    detectedPrinters: List<PrinterType>,
    printerManager: PrinterManager,
    onSetupClick: () -> Unit,
    context: Context,
    onSettingsClick: () -> Unit
) {
    // While loading, only the spinner renders, so no card shows half-loaded values.
    if (isLoading) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues),
            contentAlignment = Alignment.Center
        ) {
            CircularProgressIndicator()
        }
    } else {
        // The scaffold paddingValues is applied before the scroll and the 16dp padding after it,
        // so the inner padding scrolls with the content.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // The prompt shows only without an API key. Example: apiKey null and baseUrl set gives
            // the prompt, and both configured flags are false.
            if (apiKey == null) {
                SetupNeededCard(onSetupClick = onSetupClick)
            }

            // Running needs both the service and polling to be true. Configured here also requires
            // baseUrl, unlike ConfigurationCard, which checks only apiKey.
            DeviceStatusCard(
                deviceId = deviceId,
                isConfigured = apiKey != null && baseUrl != null,
                isRunning = isServiceRunning && isPolling
            )

            ConfigurationCard(
                baseUrl = baseUrl,
                outletId = outletId,
                printerType = printerInfo,
                isConfigured = apiKey != null
            )

            PrinterCard(printerInfo = printerInfo)

            // Cashier starts CashierActivity through the given context, and the logs action reuses
            // the settings callback.
            DashboardQuickActions(
                onCashierClick = { context.startActivity(Intent(context, CashierActivity::class.java)) },
                onTestPrint = { },
                onViewLogs = onSettingsClick
            )

            // Uses the same running rule as DeviceStatusCard, so both cards agree.
            ServiceStatusCard(
                isRunning = isServiceRunning && isPolling,
                lastPollTime = lastPollTime
            )

            ActionButtonsSection(
                printerManager = printerManager,
                detectedPrinters = detectedPrinters
            )
        }
    }
}
