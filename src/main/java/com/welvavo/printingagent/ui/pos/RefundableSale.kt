/*
 * Holds a past sale that can be refunded, with its receipt number, total, creation time as text,
 * and items.
 */
package com.welvavo.printingagent.ui.pos

data class RefundableSale(
    val id: String,
    val receiptNumber: String,
    val total: Double,
    val createdAt: String,
    val items: List<RefundableSaleItem>,
)
