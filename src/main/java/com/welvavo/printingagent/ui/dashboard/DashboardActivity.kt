/*
 * The launcher activity: shows the dashboard fed from what the device holds (pairing settings and
 * detected printers), reloaded on every resume so a finished pairing shows at once. No polling
 * service exists yet, so the service is shown as not running.
 */
package com.welvavo.printingagent.ui.dashboard

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.lifecycleScope
import com.welvavo.printingagent.R
import com.welvavo.printingagent.domain.DeviceManager
import com.welvavo.printingagent.domain.PrinterManager
import com.welvavo.printingagent.domain.PrinterType
import com.welvavo.printingagent.ui.pairing.PairingActivity
import com.welvavo.printingagent.ui.settings.SettingsActivity
import kotlinx.coroutines.launch

class DashboardActivity : ComponentActivity() {
    /**
     * lazy defers building the managers, and so the SharedPreferences lookup, until first use
     * after the activity has its context.
     */
    private val deviceManager by lazy { DeviceManager(this) }
    private val printerManager by lazy { PrinterManager(this) }
    /**
     * Compose state, so each assignment in onResume recomposes the dashboard. Starting true means
     * the first frame shows the loading state.
     */
    private var isLoading by mutableStateOf(true)
    private var apiKey by mutableStateOf<String?>(null)
    private var baseUrl by mutableStateOf<String?>(null)
    private var outletId by mutableStateOf<String?>(null)
    private var printerInfo by mutableStateOf<String?>(null)
    private var detectedPrinters by mutableStateOf<List<PrinterType>>(emptyList())

    @OptIn(ExperimentalMaterial3Api::class)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // getDeviceId is read during composition; on its first call it generates and stores the
        // UUID.
        setContent {
            MaterialTheme {
                Scaffold(topBar = { TopAppBar(title = { Text(stringResource(R.string.app_name)) }) }) { paddingValues ->
                    DashboardContent(
                        paddingValues = paddingValues,
                        isLoading = isLoading,
                        apiKey = apiKey,
                        deviceId = deviceManager.getDeviceId(),
                        baseUrl = baseUrl,
                        isServiceRunning = false,
                        isPolling = false,
                        outletId = outletId,
                        printerInfo = printerInfo,
                        lastPollTime = null,
                        detectedPrinters = detectedPrinters,
                        printerManager = printerManager,
                        onSetupClick = { startActivity(Intent(this, PairingActivity::class.java)) },
                        context = this,
                        onSettingsClick = { startActivity(Intent(this, SettingsActivity::class.java)) }
                    )
                }
            }
        }
    }

    /**
     * Reloads on each resume, so returning from PairingActivity or SettingsActivity shows the
     * newly saved values.
     */
    override fun onResume() {
        super.onResume()
        isLoading = true
        // The block has no suspension points, so it runs straight through on the main thread that
        // lifecycleScope uses.
        lifecycleScope.launch {
            apiKey = deviceManager.getApiKey()
            baseUrl = deviceManager.getBaseUrl()
            outletId = deviceManager.getOutletId()
            detectedPrinters = printerManager.detectAvailablePrinters()
            val selected = printerManager.getSelectedPrinterIdentifier()
            // Shows the display name when the chosen printer is detected now. Otherwise it falls
            // back to the stored identifier, such as "usb:" plus a device name, and is null when
            // nothing was chosen.
            printerInfo = printerManager.findPrinter(detectedPrinters, selected)
                ?.let { printerManager.getPrinterDisplayName(it) } ?: selected
            isLoading = false
        }
    }
}
