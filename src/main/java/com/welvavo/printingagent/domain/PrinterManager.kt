/*
 * Finds the printers this device can reach (paired Bluetooth, attached USB, the system print
 * service), names them, remembers the chosen one in "device_prefs" and prints receipts to them.
 */
package com.welvavo.printingagent.domain

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintManager

import java.io.FileOutputStream
import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import timber.log.Timber

class PrinterManager(private val context: Context) {
    /**
     * This is the same "device_prefs" file DeviceManager uses. The printer_identifier key is
     * written both here and by DeviceManager.savePrinterIdentifier.
     */
    private val prefs = context.getSharedPreferences("device_prefs", Context.MODE_PRIVATE)

    /** Lists paired and attached devices; these are quick system-service lookups, so it stays on the caller's thread. */
    fun detectAvailablePrinters(): List<PrinterType> {
        val printers = mutableListOf<PrinterType>()
        // Below Android 12 bonded devices are read without a runtime permission check. From
        // Android 12 on, BLUETOOTH_CONNECT must be granted, and a SecurityException still only
        // skips Bluetooth.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
        ) {
            try {
                context.getSystemService(BluetoothManager::class.java)?.adapter?.bondedDevices?.forEach {
                    // A device without a name is shown by its address.
                    printers.add(PrinterType.Bluetooth(it.name ?: it.address, it.address))
                }
            } catch (e: SecurityException) {
                Timber.w(e, "Bluetooth printers skipped")
            }
        }
        context.getSystemService(UsbManager::class.java)?.deviceList?.values?.forEach {
            // Falls back to deviceName, which is also the deviceList key printUsb uses to find the
            // device again.
            printers.add(PrinterType.Usb(it.productName ?: it.deviceName, it.deviceName))
        }
        // AndroidPrint is always added last, so the returned list is never empty.
        printers.add(PrinterType.AndroidPrint)
        return printers
    }

    /**
     * These strings are what gets stored in prefs, for example "bt:" plus the Bluetooth address,
     * or "usb:" plus the USB device name.
     */
    fun getPrinterIdentifier(printer: PrinterType): String = when (printer) {
        is PrinterType.Bluetooth -> "bt:${printer.address}"
        is PrinterType.Usb -> "usb:${printer.deviceName}"
        PrinterType.AndroidPrint -> "android_print"
    }

    fun getPrinterDisplayName(printer: PrinterType): String = when (printer) {
        is PrinterType.Bluetooth -> "${printer.name} (Bluetooth)"
        is PrinterType.Usb -> "${printer.name} (USB)"
        PrinterType.AndroidPrint -> "Android Print"
    }

    /**
     * A null identifier, or one whose printer is not detected now, gives null.
     */
    fun findPrinter(printers: List<PrinterType>, identifier: String?): PrinterType? =
        printers.firstOrNull { getPrinterIdentifier(it) == identifier }

    fun getSelectedPrinterIdentifier(): String? = prefs.getString("printer_identifier", null)

    fun setSelectedPrinterIdentifier(identifier: String) =
        prefs.edit().putString("printer_identifier", identifier).apply()

    /**
     * Bluetooth and USB writes run on Dispatchers.IO. printAndroid runs on the caller's
     * dispatcher. Any exception is logged and turned into false.
     */
    suspend fun printReceipt(printer: PrinterType, data: ByteArray, text: String): Boolean = try {
        when (printer) {
            is PrinterType.Bluetooth -> withContext(Dispatchers.IO) { printBluetooth(printer.address, data) }
            is PrinterType.Usb -> withContext(Dispatchers.IO) { printUsb(printer.deviceName, data) }
            PrinterType.AndroidPrint -> printAndroid(text)
        }
    } catch (e: Exception) {
        Timber.e(e, "Printing to %s failed", getPrinterDisplayName(printer))
        false
    }

    private fun printBluetooth(address: String, data: ByteArray): Boolean {
        // With no BluetoothManager the !! throws, and printReceipt reports false.
        val device = context.getSystemService(BluetoothManager::class.java)!!.adapter.getRemoteDevice(address)
        // use closes the socket after the flush, and also when connect or write throws.
        device.createRfcommSocketToServiceRecord(SPP_UUID).use { socket ->
            socket.connect()
            socket.outputStream.write(data)
            socket.outputStream.flush()
        }
        return true
    }

    private fun printUsb(deviceName: String, data: ByteArray): Boolean {
        val usbManager = context.getSystemService(UsbManager::class.java)!!
        // Returns false when the device was unplugged after detection.
        val device = usbManager.deviceList[deviceName] ?: return false
        // The first bulk OUT endpoint of any interface carries the print data.
        val (usbInterface, endpoint) = (0 until device.interfaceCount).map { device.getInterface(it) }
            .flatMap { usbInterface -> (0 until usbInterface.endpointCount).map { usbInterface to usbInterface.getEndpoint(it) } }
            .firstOrNull { (_, endpoint) ->
                endpoint.type == UsbConstants.USB_ENDPOINT_XFER_BULK && endpoint.direction == UsbConstants.USB_DIR_OUT
            } ?: return false
        // openDevice gives null when the device can't be opened, which is reported as false.
        val connection = usbManager.openDevice(device) ?: return false
        try {
            // Claims the interface with force=true. Success needs one bulk transfer to send every
            // byte within 5000 ms: for 300 bytes it must return exactly 300, and a short count or
            // -1 gives false.
            return connection.claimInterface(usbInterface, true) &&
                connection.bulkTransfer(endpoint, data, data.size, 5000) == data.size
        } finally {
            // The connection is closed on every path, success or not.
            connection.close()
        }
    }

    // The system print dialog needs an Activity to start from.
    private fun printAndroid(text: String): Boolean {
        // A non-Activity context, such as the application context, returns false and shows no
        // dialog.
        val activity = context as? Activity ?: return false
        // print() only opens the dialog. True means the job was handed to it, not that the receipt
        // printed.
        activity.getSystemService(PrintManager::class.java)!!.print("Receipt", TextPrintAdapter(text), null)
        return true
    }

    // Lays the text out as a one-page PDF, one line under the other.
    private class TextPrintAdapter(private val text: String) : PrintDocumentAdapter() {
        override fun onLayout(
            oldAttributes: PrintAttributes?,
            newAttributes: PrintAttributes,
            cancellationSignal: CancellationSignal?,
            callback: LayoutResultCallback,
            extras: Bundle?
        ) {
            val info = PrintDocumentInfo.Builder("receipt.pdf")
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                .setPageCount(1)
                .build()
            // Reports the layout as changed every time, with a single page.
            callback.onLayoutFinished(info, true)
        }

        override fun onWrite(
            pages: Array<out PageRange>,
            destination: ParcelFileDescriptor,
            cancellationSignal: CancellationSignal?,
            callback: WriteResultCallback
        ) {
            val lines = text.lines()
            val document = PdfDocument()
            try {
                // The page is 595 wide and at least 842 tall, growing 14 per line plus 72. For
                // example, 60 lines give 72 + 840 = 912.
                val page = document.startPage(PdfDocument.PageInfo.Builder(595, maxOf(842, 72 + lines.size * 14), 1).create())
                val paint = Paint().apply { typeface = Typeface.MONOSPACE; textSize = 10f }
                // Lines are drawn at x=36, with baselines at 48 + 14·i. In the 60-line page the
                // last baseline is 874, inside the 912 height.
                lines.forEachIndexed { i, line -> page.canvas.drawText(line, 36f, 48f + i * 14f, paint) }
                document.finishPage(page)
                FileOutputStream(destination.fileDescriptor).use { document.writeTo(it) }
                // Always reports ALL_PAGES, whatever ranges were requested.
                callback.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
            } catch (e: Exception) {
                callback.onWriteFailed(e.message)
            } finally {
                // Closed in finally, so the PdfDocument is released after success and after
                // failure.
                document.close()
            }
        }
    }

    private companion object {
        /**
         * RFCOMM service record UUID that printBluetooth connects with.
         */
        val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    }
}
