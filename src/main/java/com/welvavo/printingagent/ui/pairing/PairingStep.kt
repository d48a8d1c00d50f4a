/*
 * Lists the pairing flow's steps: configuration, printer selection, requesting a code and entering
 * it.
 */
package com.welvavo.printingagent.ui.pairing

enum class PairingStep { CONFIG, PRINTER_SELECTION, REQUEST_CODE, ENTER_CODE }
