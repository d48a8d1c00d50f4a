/*
 * Asks the API to split the selected tab into splitCount equal parts, then hides the split dialog.
 * splitCount goes into the payload as given, with no range check here.
 */
package com.welvavo.printingagent.ui.pos

import androidx.compose.runtime.MutableState
import com.welvavo.printingagent.data.api.CashierApi
import com.welvavo.printingagent.data.api.CashierApiService

internal class SplitBarTabEqualAction(
    private val splitCount: Int,
    private val api: CashierApiService,
    private val selectedTab: BarTabOption,
    private val showSplitBarTab: MutableState<Boolean>
) {
    suspend operator fun invoke() {
        val payload =
            CashierApi.json(
                "split_type" to "equal",
                "number_of_splits" to splitCount
            )
        requireApiBody(api.splitBarTab(selectedTab.id, payload), "Could not split tab equally")
        // The dialog is hidden only if requireApiBody returns without throwing.
        showSplitBarTab.value = false
    }
}
