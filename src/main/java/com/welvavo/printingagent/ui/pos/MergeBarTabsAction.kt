/*
 * Merges the selected bar tab into a target tab with one API call, closes the merge dialog, and
 * reloads bar data with the target tab, not the source, as the selection.
 */
package com.welvavo.printingagent.ui.pos

import androidx.compose.runtime.MutableState
import com.google.gson.JsonArray
import com.welvavo.printingagent.data.api.CashierApi
import com.welvavo.printingagent.data.api.CashierApiService

internal class MergeBarTabsAction(
    private val targetTabId: String,
    private val api: CashierApiService,
    private val outlet: OutletOption,
    private val selectedTab: BarTabOption,
    private val showMergeBarTab: MutableState<Boolean>,
    private val selectedBarTab: MutableState<BarTabOption?>,
    private val barTables: MutableState<List<BarTableOption>>,
    private val barTabs: MutableState<List<BarTabOption>>
) {
    suspend operator fun invoke() {
        val payload =
            CashierApi.json("target_tab_id" to targetTabId).apply {
                // The source list always holds exactly one id, the selected tab's. For example,
                // target "T2" and selected "T1" give
                // {"target_tab_id":"T2","source_tab_ids":["T1"]}.
                add(
                    "source_tab_ids",
                    JsonArray().apply {
                        add(selectedTab.id)
                    }
                )
            }
        requireApiBody(api.mergeBarTabs(payload), "Could not merge bar tabs")
        showMergeBarTab.value = false
        loadBarData(api, selectedBarTab, barTables, barTabs, outlet, targetTabId)
    }
}
