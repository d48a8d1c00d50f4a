/*
 * Fetches a product's sale units; if any exist, it opens the unit picker with them, otherwise the
 * product goes straight into the cart with a null unit.
 */
package com.welvavo.printingagent.ui.pos

import androidx.compose.runtime.MutableState
import com.welvavo.printingagent.data.api.CashierApiService

internal suspend fun loadProductUnits(
    api: CashierApiService,
    product: ProductOption,
    unitPickerProduct: MutableState<ProductOption?>,
    unitPickerOptions: MutableState<List<ProductUnitOption>>,
    showUnitPicker: MutableState<Boolean>,
    cart: MutableState<List<CartLine>>,
    error: MutableState<String?>,
) {
    val units = requireApiBody(api.productUnits(product.id), "Could not load product units").readRows().mapNotNull { row ->
        val unit = row.asObjectOrNull() ?: return@mapNotNull null
        ProductUnitOption(
            id = unit.string("id"),
            name = unit.string("unit_name", unit.string("name", "Unit")),
            conversionFactor = unit.number("conversion_factor", 1.0).coerceAtLeast(1.0),
            retailPrice = unit.number("retail_price", product.price),
            wholesalePrice = unit.number("wholesale_price", Double.NaN).takeIf { !it.isNaN() && !it.isInfinite() }
        )
    }
    unitPickerProduct.value = product
    unitPickerOptions.value = units
    showUnitPicker.value = units.isNotEmpty()
    if (units.isEmpty()) {
        // Simple products add directly.
        addProductToCart(cart, error, product, null)
    }
}
