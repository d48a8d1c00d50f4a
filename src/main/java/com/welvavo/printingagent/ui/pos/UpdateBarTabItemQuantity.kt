/*
 * Sets a bar tab item's quantity on the server to an absolute value, not a delta. It then reloads
 * bar data for the same tab, so the shared state matches the server.
 */
package com.welvavo.printingagent.ui.pos

import androidx.compose.runtime.MutableState

import com.welvavo.printingagent.data.api.CashierApi
import com.welvavo.printingagent.data.api.CashierApiService

internal suspend fun updateBarTabItemQuantity(
    nextQuantity: Int,
    api: CashierApiService,
    selectedTab: BarTabOption,
    item: BarTabItemOption,
    outlet: OutletOption,
    selectedBarTab: MutableState<BarTabOption?>,
    barTables: MutableState<List<BarTableOption>>,
    barTabs: MutableState<List<BarTabOption>>
) {
    requireApiBody(api.updateBarTabItemQuantity(
        selectedTab.id,
        item.id,
        CashierApi.json("quantity" to nextQuantity)
    ), "Could not update tab item quantity")
    loadBarData(api, selectedBarTab, barTables, barTabs, outlet, selectedTab.id)
}
