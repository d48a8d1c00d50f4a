/*
 * Holds a parked cart for one outlet, with its sale type and optional customer.
 */
package com.welvavo.printingagent.ui.pos

internal data class HeldSale(
    val id: String,
    val outletId: String,
    val cart: List<CartLine>,
    val saleType: String,
    val customer: CustomerOption?,
)
