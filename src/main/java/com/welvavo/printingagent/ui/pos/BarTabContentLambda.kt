/*
 * Captures bar tab state (tab list, tab name, outlets, shifts, the selected tab and an enabled
 * flag) together with its tab, outlet, shift, item and checkout callbacks as one two-argument
 * function.
 */
package com.welvavo.printingagent.ui.pos

import androidx.compose.runtime.Composer

@Suppress("ktlint")
internal class BarTabContentLambda(
    val tabs: List<*>,
    val tabName: String,
    val outlets: List<*>,
    val shifts: List<*>,
    val selectedTab: BarTabOption?,
    val enabled: Boolean,
    val onTabSelected: (BarTabOption?) -> Unit,
    val onNewTab: () -> Unit,
    val onOutletSelected: (OutletOption?) -> Unit,
    val onShiftSelected: (ShiftOption?) -> Unit,
    val onRefresh: () -> Unit,
    val onRemoveItem: (BarTabItemOption?) -> Unit,
    val onAdjustBarItemQuantity: (BarTabItemOption?, Int?) -> Unit,
    val onCloseTab: () -> Unit,
    val onPrint: () -> Unit,
    val onCheckout: () -> Unit,
    val onBack: () -> Unit,
    val changedFlags: Int,
    val changedFlags1: Int,
) : Function2<Any?, Any?, Any> {
    /**
     * The fields are forwarded by position, so reordering a field or adding one must match
     * barTabContent's parameter order. Both changedFlags values pass through unchanged,
     * followed by the cast Composer and Int.
     */
    override fun invoke(p1: Any?, p2: Any?): Any = barTabContent(this.tabs, this.tabName, this.outlets, this.shifts, this.selectedTab, this.enabled, this.onTabSelected, this.onNewTab, this.onOutletSelected, this.onShiftSelected, this.onRefresh, this.onRemoveItem, this.onAdjustBarItemQuantity, this.onCloseTab, this.onPrint, this.onCheckout, this.onBack, this.changedFlags, this.changedFlags1, p1 as Composer?, p2 as Int)
}
