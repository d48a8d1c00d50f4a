/*
 * Adds one unit of a product to a bar tab through the API. It then reloads the outlet's bar data
 * for that same tab, so the shared tab and table state matches the server after the add.
 */
package com.welvavo.printingagent.ui.pos

import androidx.compose.runtime.MutableState

import com.welvavo.printingagent.data.api.CashierApi
import com.welvavo.printingagent.data.api.CashierApiService

internal suspend fun addProductToBarTab(
    product: ProductOption,
    api: CashierApiService,
    selectedTab: BarTabOption,
    outlet: OutletOption,
    selectedBarTab: MutableState<BarTabOption?>,
    barTables: MutableState<List<BarTableOption>>,
    barTabs: MutableState<List<BarTabOption>>
) {
    requireApiBody(api.addBarTabItem(
        selectedTab.id,
        CashierApi.json(
            "product_id" to product.id.toLongOrNull(),
            "quantity" to 1
        )
    ), "Could not add item to tab")
    loadBarData(api, selectedBarTab, barTables, barTabs, outlet, selectedTab.id)
}
