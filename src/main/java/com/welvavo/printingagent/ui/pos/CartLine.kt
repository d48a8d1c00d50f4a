/*
 * A cart entry holding a product, a quantity and an optional unit, priced by sale type.
 */
package com.welvavo.printingagent.ui.pos

internal data class CartLine(
    val product: ProductOption,
    val quantity: Int,
    val unit: ProductUnitOption? = null,
) {
    /**
     * The same product in different units gets a different key, and no unit gives "base".
     */
    val key: String
        get() = "${product.id}:${unit?.id ?: "base"}"

    /**
     * With a unit, "wholesale" uses wholesalePrice and falls back to retailPrice when it is null;
     * without a unit, the product's own pricing is used.
     */
    fun salePrice(saleType: String): Double = unit?.let { line ->
        if (saleType == "wholesale") line.wholesalePrice ?: line.retailPrice else line.retailPrice
    } ?: salePrice(product, saleType)
}
