/*
 * Holds a product's identifiers, retail and optional wholesale price, stock level and active
 * state.
 */
package com.welvavo.printingagent.ui.pos

internal data class ProductOption(
    val id: String,
    val name: String,
    val sku: String,
    val barcode: String,
    val price: Double,
    val wholesalePrice: Double?,
    val stock: Double,
    val isActive: Boolean,
)
