/*
 * The settings screen with two paired Bluetooth printers (Robolectric's Bluetooth shadows): list,
 * selection, test print, the scan's fallback, a refused permission, refresh and back.
 */
package com.welvavo.printingagent.ui.settings

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothManager
import android.content.pm.PackageManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import java.util.UUID
import com.welvavo.printingagent.domain.DeviceManager
import com.welvavo.printingagent.domain.PrinterManager
import com.welvavo.printingagent.ui.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private val context: Application = ApplicationProvider.getApplicationContext()
    private val adapter = context.getSystemService(BluetoothManager::class.java)!!.adapter
    private val kitchen = printer("Kitchen", "00:11:22:33:44:01")
    private val counter = printer("Counter", "00:11:22:33:44:02")

    /**
     * Runs before the rule starts the activity: it grants Bluetooth connect, bonds two printers
     * and saves pairing data whose printer is not among them.
     */
    init {
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(adapter).setBondedDevices(setOf(kitchen, counter))
        DeviceManager(context).apply {
            saveApiKey("key-1")
            saveBaseUrl("http://127.0.0.1:9/api/v1/")
            savePrinterIdentifier("bt:00:11:22:33:44:99") // a printer no longer paired
        }
    }

    @get:Rule val rule = createAndroidComposeRule<SettingsActivity>()
    /**
     * Reads the selected printer identifier as the screen saves it.
     */
    private val printers = PrinterManager(context)

    private fun printer(name: String, address: String) =
        adapter.getRemoteDevice(address).also { shadowOf(it).setName(name) }

    @Test
    fun listsSelectsAndTestPrints() {
        rule.waitForText("Counter (Bluetooth)")
        rule.onNodeWithText("Kitchen (Bluetooth)").assertExists()
        // The saved "bt:...:99" device is not bonded, so the selection reads "android_print".
        assertEquals("android_print", printers.getSelectedPrinterIdentifier())

        rule.onNodeWithText("Counter (Bluetooth)").performClick()
        rule.onNodeWithText("Selected Counter (Bluetooth)").assertExists()
        // A Bluetooth selection is stored as "bt:" followed by the device address.
        assertEquals("bt:00:11:22:33:44:02", printers.getSelectedPrinterIdentifier())

        rule.onNodeWithText("Test printer").performScrollTo().performClick()
        rule.waitForText("Test print sent to Counter (Bluetooth).")
        // Robolectric hands every device the same socket.
        val sink = shadowOf(counter.createRfcommSocketToServiceRecord(UUID.randomUUID())).outputStreamSink
        assertTrue(String(ByteArray(sink.available()).also { sink.read(it) }).contains("PrimePOS test print"))
    }

    @Test
    fun scanFallsBackToAndroidPrintWhenTheSelectedPrinterIsGone() {
        rule.waitForText("Counter (Bluetooth)")
        rule.onNodeWithText("Counter (Bluetooth)").performClick()
        // Counter is unbonded before the scan, so the scan no longer finds the selected printer.
        shadowOf(adapter).setBondedDevices(setOf(kitchen))
        rule.onNodeWithText("Scan printers").performClick()
        // Polled for up to 10 seconds because the scan's result is not applied right away.
        rule.waitUntil(10_000) { printers.getSelectedPrinterIdentifier() == "android_print" }
        rule.onNodeWithText("Counter (Bluetooth)").assertDoesNotExist()
    }

    @Test
    fun refusedPermissionShowsWhy() {
        rule.waitForText("Counter (Bluetooth)")
        shadowOf(context).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        rule.onNodeWithText("Scan printers").performClick()
        // The activity has asked for the permission; the test answers that recorded request itself
        // with a denial.
        val request = shadowOf(rule.activity).lastRequestedPermission
        rule.activity.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED)
        )
        rule.waitForText("Bluetooth permission is required")
    }

    @Test
    fun refreshDevicesClearsThePairing() {
        rule.onNodeWithText("Refresh devices").performScrollTo().performClick()
        // Refresh clears the saved API key and base URL; the key is polled because the clearing is
        // not applied right away.
        rule.waitUntil(10_000) { DeviceManager(context).getApiKey() == null }
        assertNull(DeviceManager(context).getBaseUrl())
    }

    @Test
    fun backReturnsToTheDashboard() {
        rule.onNodeWithContentDescription("Back").performClick()
        // Back finishes the settings activity instead of opening another screen.
        assertTrue(rule.activity.isFinishing)
    }
}
