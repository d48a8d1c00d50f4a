/*
 * Moves a bar tab to another table on the server, then closes the transfer dialog and reloads the
 * bar tables and tabs.
 */
package com.welvavo.printingagent.ui.pos

import androidx.compose.runtime.MutableState
import com.welvavo.printingagent.data.api.CashierApi
import com.welvavo.printingagent.data.api.CashierApiService

internal suspend fun transferBarTab(
    targetTableId: String,
    api: CashierApiService,
    selectedTab: BarTabOption,
    outlet: OutletOption,
    showTransferBarTab: MutableState<Boolean>,
    selectedBarTab: MutableState<BarTabOption?>,
    barTables: MutableState<List<BarTableOption>>,
    barTabs: MutableState<List<BarTabOption>>,
) {
    val response = api.transferBarTab(selectedTab.id, CashierApi.json("to_table_id" to targetTableId))
    // If this throws, the dialog stays open and no reload happens.
    requireApiBody(response, "Could not transfer bar tab")
    showTransferBarTab.value = false
    // The moved tab's id is passed along with the usual bar state.
    loadBarData(api, selectedBarTab, barTables, barTabs, outlet, selectedTab.id)
}
