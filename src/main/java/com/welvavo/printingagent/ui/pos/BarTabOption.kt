/*
 * A bar tab's subtotal, discount, tax and total, together with its item lines, tied to a table by
 * both id and number.
 */
package com.welvavo.printingagent.ui.pos

internal data class BarTabOption(
    val id: String,
    val tabNumber: String,
    val customerName: String,
    val tableId: String,
    val tableNumber: String,
    val status: String,
    val subtotal: Double,
    val discount: Double,
    val tax: Double,
    val total: Double,
    val items: List<BarTabItemOption>,
)
