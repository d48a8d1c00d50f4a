/*
 * Holds one printed receipt row, keeping quantity as text beside the numeric prices.
 */
package com.welvavo.printingagent.ui.pos

internal data class ReceiptLine(
    val productName: String,
    val quantity: String,
    val unitName: String,
    val unitPrice: Double,
    val total: Double,
)
