/*
 * Splits the selected bar tab by items. The ids chosen in the split state go into a by_items
 * payload, the split dialog closes, and bar data reloads with the same tab id selected again.
 */
package com.welvavo.printingagent.ui.pos

import androidx.compose.runtime.MutableState
import com.google.gson.JsonArray
import com.welvavo.printingagent.data.api.CashierApi
import com.welvavo.printingagent.data.api.CashierApiService

internal class SplitBarTabByItemsAction(
    private val api: CashierApiService,
    private val selectedTab: BarTabOption,
    private val outlet: OutletOption,
    private val splitItemIds: MutableState<Set<String>>,
    private val showSplitBarTab: MutableState<Boolean>,
    private val selectedBarTab: MutableState<BarTabOption?>,
    private val barTables: MutableState<List<BarTableOption>>,
    private val barTabs: MutableState<List<BarTabOption>>
) {
    suspend operator fun invoke() {
        // First group stays empty; the selected items form the second group.
        val payload =
            CashierApi.json("split_type" to "by_items").apply {
                add(
                    "item_groups",
                    JsonArray().apply {
                        // For chosen ids {"a","b"}, the payload becomes
                        // {"split_type":"by_items","item_groups":[[],["a","b"]]}, with the ids in
                        // the set's iteration order.
                        add(JsonArray())
                        add(
                            JsonArray().apply {
                                // An empty selection still sends two groups with the second one
                                // empty, since nothing here checks the set's size.
                                splitItemIds.value.forEach(::add)
                            }
                        )
                    }
                )
            }
        requireApiBody(api.splitBarTab(selectedTab.id, payload), "Could not split bar tab")
        showSplitBarTab.value = false
        loadBarData(api, selectedBarTab, barTables, barTabs, outlet, selectedTab.id)
    }
}
