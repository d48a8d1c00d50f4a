/*
 * One line of a bar tab, with its quantity, price, total and a void flag.
 */
package com.welvavo.printingagent.ui.pos

internal data class BarTabItemOption(
    val id: String,
    val productId: String,
    val productName: String,
    val quantity: Double,
    val price: Double,
    val total: Double,
    val isVoided: Boolean,
)
