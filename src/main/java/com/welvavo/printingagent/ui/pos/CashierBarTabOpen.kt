/*
 * Opens a bar tab from the entered customer and table details. If the request succeeds, it hides
 * the open-tab dialog and reloads bar tables and tabs with the new tab selected.
 */
package com.welvavo.printingagent.ui.pos

import androidx.compose.runtime.MutableState
import com.welvavo.printingagent.data.api.CashierApi
import com.welvavo.printingagent.data.api.CashierApiService

internal suspend fun openCashierBarTab(
    outlet: OutletOption,
    service: CashierApiService,
    barCustomerName: MutableState<String>,
    barCustomerPhone: MutableState<String>,
    barCustomerId: MutableState<String?>,
    pendingBarTableId: MutableState<String?>,
    showOpenBarTab: MutableState<Boolean>,
    selectedBarTab: MutableState<BarTabOption?>,
    barTables: MutableState<List<BarTableOption>>,
    barTabs: MutableState<List<BarTabOption>>,
) {
    // Name and phone are trimmed, and only outlet_id is converted to a number.
    val body = CashierApi.json(
        "customer_name" to barCustomerName.value.trim(),
        "customer_phone" to barCustomerPhone.value.trim(),
        "customer_id" to barCustomerId.value,
        "table_id" to pendingBarTableId.value,
        "outlet_id" to outlet.id.toLongOrNull(),
    )
    val response = service.openBarTab(body)
    val tab = parseBarTab(requireApiBody(response, "Could not open bar tab"))
    // If the request or parsing throws, this line is skipped and the dialog stays open.
    showOpenBarTab.value = false
    loadBarData(service, selectedBarTab, barTables, barTabs, outlet, tab.id)
}
