/*
 * Loads the catalog for an outlet and shift by passing every argument on to loadCatalog. The
 * caller's state holders for products, customers, cart, search text, page, bar mode and bar tabs
 * all go with it.
 */
package com.welvavo.printingagent.ui.pos

import androidx.compose.runtime.MutableState

import com.welvavo.printingagent.data.api.CashierApiService

internal suspend fun loadCatalogForOutlet(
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
    outlet: OutletOption,
    shift: ShiftOption
) {
    // Named arguments keep the fourteen parameters from being swapped by position, since many
    // share the same MutableState shape, such as barTables and barTabs.
    loadCatalog(
        api = api,
        selectedOutlet = selectedOutlet,
        activeShift = activeShift,
        products = products,
        customers = customers,
        cart = cart,
        searchText = searchText,
        page = page,
        barMode = barMode,
        selectedBarTab = selectedBarTab,
        barTables = barTables,
        barTabs = barTabs,
        outlet = outlet,
        shift = shift
    )
}
