/*
 * Passes the outlet and the selected-tab, tables and tabs state holders to loadBarData, with the
 * outlet moved to the last argument.
 */
package com.welvavo.printingagent.ui.pos

import androidx.compose.runtime.MutableState
import com.welvavo.printingagent.data.api.CashierApiService

internal suspend fun refreshBarData(outlet: OutletOption, api: CashierApiService, selectedBarTab: MutableState<BarTabOption?>, barTables: MutableState<List<BarTableOption>>, barTabs: MutableState<List<BarTabOption>>) {
    loadBarData(api, selectedBarTab, barTables, barTabs, outlet)
}
