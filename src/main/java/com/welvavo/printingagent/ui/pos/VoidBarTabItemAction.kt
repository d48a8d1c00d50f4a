/*
 * Voids one item on a bar tab through the cashier API, sending the reason text held in Compose
 * state. It then closes the void dialog, clears the pending item and reloads bar tables and tabs
 * with this tab as the one to select.
 */
package com.welvavo.printingagent.ui.pos

import androidx.compose.runtime.MutableState
import com.welvavo.printingagent.data.api.CashierApi
import com.welvavo.printingagent.data.api.CashierApiService

internal class VoidBarTabItemAction(
    private val api: CashierApiService,
    private val tabId: String,
    private val item: BarTabItemOption,
    private val outlet: OutletOption,
    private val barItemVoidReason: MutableState<String>,
    private val showBarItemVoidDialog: MutableState<Boolean>,
    private val pendingVoidBarItem: MutableState<BarTabItemOption?>,
    private val selectedBarTab: MutableState<BarTabOption?>,
    private val barTables: MutableState<List<BarTableOption>>,
    private val barTabs: MutableState<List<BarTabOption>>
) {
    suspend operator fun invoke() {
        // Only the trimmed reason is sent, so spaces typed before or after it in the dialog never
        // reach the server.
        val payload = CashierApi.json("reason" to barItemVoidReason.value.trim())
        requireApiBody(api.voidBarTabItem(tabId, item.id, payload), "Could not void tab item")
        showBarItemVoidDialog.value = false
        pendingVoidBarItem.value = null
        loadBarData(api, selectedBarTab, barTables, barTabs, outlet, tabId)
    }
}
