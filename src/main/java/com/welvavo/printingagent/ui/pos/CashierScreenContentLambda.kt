/*
 * Collects the whole cashier screen's state and its 30 callbacks into a single two-argument
 * function. The state covers the cashier, the outlet and shift, the loading and bar-mode flags,
 * the outlet, shift and tab lists, the tab items, the payment text, the customer, the item
 * variants, the total, the processing flag and the status message. The callbacks cover tab, item,
 * customer, user, outlet, shift, payment and navigation actions. Calling it hands everything on to
 * cashierScreenContent.
 */
package com.welvavo.printingagent.ui.pos

import androidx.compose.runtime.Composer

/**
 * Of all the option fields, outlet is the only one that is non-null, so an instance cannot be
 * built without an OutletOption. The other options may be null.
 */
@Suppress("ktlint")
internal class CashierScreenContentLambda(
    val cashierName: String,
    val outlet: OutletOption,
    val shift: ShiftOption?,
    val isLoading: Boolean,
    val isBarMode: Boolean,
    val outlets: List<*>,
    val shifts: List<*>,
    val selectedTab: BarTabOption?,
    val tabs: List<*>,
    val tabName: String,
    val tabItems: List<*>,
    val paymentText: String,
    val customer: CustomerOption?,
    val onAddCustomer: () -> Unit,
    val itemVariants: List<*>,
    val total: Double,
    val isProcessing: Boolean,
    val statusMessage: String,
    val onRefresh: () -> Unit,
    val onSearch: (String?) -> Unit,
    val onNewTab: () -> Unit,
    val onCloseTab: () -> Unit,
    val onClearTab: () -> Unit,
    val onPaymentModeSelected: (PaymentAmountMode?) -> Unit,
    val onRemoveItem: (BarTabItemOption?) -> Unit,
    val onAdjustBarItemQuantity: (BarTabItemOption?, Int?) -> Unit,
    val onItemNoteChanged: (BarTabItemOption?, String?) -> Unit,
    val onAddItem: (ItemVariantOption?) -> Unit,
    val onClearCustomer: () -> Unit,
    val onCustomerSelected: (CustomerOption?) -> Unit,
    val onUserSelected: (UserOption?) -> Unit,
    val onLogout: () -> Unit,
    val onOutletSelected: (OutletOption?) -> Unit,
    val onShiftAssigned: (ShiftOption?, UserOption?) -> Unit,
    val onOpenShift: () -> Unit,
    val onCloseShift: () -> Unit,
    val onPrint: () -> Unit,
    val onCheckout: () -> Unit,
    val onCancel: () -> Unit,
    val onSettings: () -> Unit,
    val onSync: () -> Unit,
    val onBack: () -> Unit,
    val onDismiss: () -> Unit,
    val changedFlags: Int,
    val changedFlags1: Int,
    val changedFlags2: Int,
    val changedFlags3: Int,
    val changedFlags4: Int,
) : Function2<Any?, Any?, Any> {
    // Passes the 43 content values, then changedFlags through changedFlags4, then the Composer
    // cast from p1 and the Int cast from p2. A null or non-Int p2 fails the cast.
    override fun invoke(p1: Any?, p2: Any?): Any = cashierScreenContent(this.cashierName, this.outlet, this.shift, this.isLoading, this.isBarMode, this.outlets, this.shifts, this.selectedTab, this.tabs, this.tabName, this.tabItems, this.paymentText, this.customer, this.onAddCustomer, this.itemVariants, this.total, this.isProcessing, this.statusMessage, this.onRefresh, this.onSearch, this.onNewTab, this.onCloseTab, this.onClearTab, this.onPaymentModeSelected, this.onRemoveItem, this.onAdjustBarItemQuantity, this.onItemNoteChanged, this.onAddItem, this.onClearCustomer, this.onCustomerSelected, this.onUserSelected, this.onLogout, this.onOutletSelected, this.onShiftAssigned, this.onOpenShift, this.onCloseShift, this.onPrint, this.onCheckout, this.onCancel, this.onSettings, this.onSync, this.onBack, this.onDismiss, this.changedFlags, this.changedFlags1, this.changedFlags2, this.changedFlags3, this.changedFlags4, p1 as Composer?, p2 as Int)
}
