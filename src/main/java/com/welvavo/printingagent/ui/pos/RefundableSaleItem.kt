/*
 * Holds one item of a refundable sale, counted in whole units, with its price.
 */
package com.welvavo.printingagent.ui.pos

data class RefundableSaleItem(
    val id: String,
    val name: String,
    val quantity: Int,
    val price: Double,
)
