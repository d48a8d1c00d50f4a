/*
 * The kinds of printer the app can print to: a paired Bluetooth printer, a USB printer, or the
 * system print service.
 */
package com.welvavo.printingagent.domain

sealed class PrinterType {
    data class Bluetooth(val name: String, val address: String) : PrinterType()
    data class Usb(val name: String, val deviceName: String) : PrinterType()
    object AndroidPrint : PrinterType()
}
