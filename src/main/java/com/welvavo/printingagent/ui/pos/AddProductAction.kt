/*
 * Binds one product to the add callback as a no-argument function.
 */
package com.welvavo.printingagent.ui.pos

internal class AddProductAction(
    private val onAddProduct: (ProductOption) -> Unit,
    private val product: ProductOption
) : () -> Unit {
    override fun invoke() =
        onAddProduct(product)

}
