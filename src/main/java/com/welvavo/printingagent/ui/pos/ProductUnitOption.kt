/*
 * Describes a product unit with its conversion factor and its own retail and optional wholesale
 * prices.
 */
package com.welvavo.printingagent.ui.pos

data class ProductUnitOption(
    val id: String,
    val name: String,
    val conversionFactor: Double,
    val retailPrice: Double,
    val wholesalePrice: Double?,
)
