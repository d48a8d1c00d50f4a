/*
 * Refreshes bar data for a chosen table by handing that table's currentTabId to loadBarData, which
 * receives the same three shared state holders.
 */
package com.welvavo.printingagent.ui.pos

import androidx.compose.runtime.MutableState

import com.welvavo.printingagent.data.api.CashierApiService

internal suspend fun loadBarDataForCurrentTab(
    api: CashierApiService,
    selectedBarTab: MutableState<BarTabOption?>,
    barTables: MutableState<List<BarTableOption>>,
    barTabs: MutableState<List<BarTabOption>>,
    outlet: OutletOption,
    table: BarTableOption
) {
    loadBarData(api, selectedBarTab, barTables, barTabs, outlet, table.currentTabId)
}
