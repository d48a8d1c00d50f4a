/*
 * One payment entry: a method name, an amount and an optional otherName.
 */
package com.welvavo.printingagent.ui.pos

internal data class CashierPaymentLine(
    val method: String,
    val amount: Double,
    val otherName: String? = null,
)
