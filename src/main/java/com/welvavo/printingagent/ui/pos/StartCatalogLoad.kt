/*
 * Wraps loadCatalog for a chosen outlet and shift, passing the cashier API and every POS screen
 * state holder through unchanged so the callee can write to them directly.
 */
package com.welvavo.printingagent.ui.pos

import androidx.compose.runtime.MutableState
import com.welvavo.printingagent.data.api.CashierApiService

internal suspend fun startCatalogLoad(
    outlet: OutletOption,
    shift: ShiftOption,
    api: CashierApiService,
    selectedOutlet: MutableState<OutletOption?>,
    activeShift: MutableState<ShiftOption?>,
    products: MutableState<List<ProductOption>>,
    customers: MutableState<List<CustomerOption>>,
    cart: MutableState<List<CartLine>>,
    searchText: MutableState<String>,
    page: MutableState<CashierPage>,
    barMode: MutableState<Boolean>,
    selectedBarTab: MutableState<BarTabOption?>,
    barTables: MutableState<List<BarTableOption>>,
    barTabs: MutableState<List<BarTabOption>>,
) {
    // The argument order differs from this function's own: outlet and shift move from first to
    // last.
    loadCatalog(api, selectedOutlet, activeShift, products, customers, cart, searchText, page, barMode, selectedBarTab, barTables, barTabs, outlet, shift)
}
