/*
 * PrinterManager against Robolectric's Bluetooth shadows standing in for two paired printers.
 */
package com.welvavo.printingagent.domain

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothManager
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.UUID

/**
 * Tests PrinterManager against two bonded devices, Kitchen and Counter, that are registered on the
 * shadow Bluetooth adapter before each test. Detection is checked with and without
 * BLUETOOTH_CONNECT: the bonded printers come first in any order, then AndroidPrint last, and
 * without the permission AndroidPrint alone. Printing looks up Counter by its "bt:" identifier,
 * sends a receipt and reads the same bytes back from the shadow socket's output sink. Permissions
 * are granted per test, so a test that grants none sees the denied case.
 */
@RunWith(RobolectricTestRunner::class)
class PrinterManagerTest {
    private val context: Application = ApplicationProvider.getApplicationContext()
    private val manager = PrinterManager(context)
    /**
     * The setup registers the bonded devices on this adapter's shadow, so the manager under test
     * finds them there.
     */
    private val adapter = context.getSystemService(BluetoothManager::class.java)!!.adapter

    @Before
    fun pairTwoPrinters() {
        // getRemoteDevice caches one device per address, so the app reaches these same devices.
        val devices = listOf("Kitchen" to "00:11:22:33:44:01", "Counter" to "00:11:22:33:44:02").map { (name, address) ->
            adapter.getRemoteDevice(address).also { shadowOf(it).setName(name) }
        }
        // The bonded devices are given as a set, so their order is not fixed.
        shadowOf(adapter).setBondedDevices(devices.toSet())
    }

    @Test
    fun detectListsBondedPrintersThenAndroidPrint() {
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val printers = manager.detectAvailablePrinters()
        // dropLast(1).toSet() ignores the bonded printers' order while still requiring
        // AndroidPrint to be the last entry.
        assertEquals(
            setOf(PrinterType.Bluetooth("Kitchen", "00:11:22:33:44:01"), PrinterType.Bluetooth("Counter", "00:11:22:33:44:02")),
            printers.dropLast(1).toSet()
        )
        assertEquals(PrinterType.AndroidPrint, printers.last())
    }

    @Test
    fun withoutBluetoothPermissionOnlyAndroidPrintIsListed() {
        // Without the permission the Bluetooth entries are left out rather than failing detection.
        assertEquals(listOf(PrinterType.AndroidPrint), manager.detectAvailablePrinters())
    }

    @Test
    fun printReceiptDeliversBytesToBluetoothPrinter() = runBlocking {
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        // The payload mixes raw bytes with text, so the check covers binary data and not only
        // characters.
        val data = byteArrayOf(0x1B, 0x40) + "Total 12.50\n".toByteArray()
        // "bt:" plus Counter's address selects the second bonded printer.
        val printer = manager.findPrinter(manager.detectAvailablePrinters(), "bt:00:11:22:33:44:02")!!
        assertTrue(manager.printReceipt(printer, data, "Total 12.50"))
        // The shadow device hands out one socket, whose output the sink receives.
        val socket = adapter.getRemoteDevice("00:11:22:33:44:02").createRfcommSocketToServiceRecord(UUID.randomUUID())
        // Reads as many bytes as were sent and compares them in order.
        assertArrayEquals(data, shadowOf(socket).outputStreamSink.readNBytes(data.size))
    }
}
