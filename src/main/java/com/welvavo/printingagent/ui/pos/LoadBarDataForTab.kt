/*
 * Forwards a refresh of the outlet's bar tables and tabs to loadBarData, passing tabId through
 * unchanged, so a null id reaches it as is.
 */
package com.welvavo.printingagent.ui.pos

import androidx.compose.runtime.MutableState

import com.welvavo.printingagent.data.api.CashierApiService

internal suspend fun loadBarDataForTab(
    api: CashierApiService,
    selectedBarTab: MutableState<BarTabOption?>,
    barTables: MutableState<List<BarTableOption>>,
    barTabs: MutableState<List<BarTabOption>>,
    outlet: OutletOption,
    tabId: String?
) {
    loadBarData(api, selectedBarTab, barTables, barTabs, outlet, tabId)
}
