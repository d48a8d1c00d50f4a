/*
 * The cashier's dialogs: refund, new customer, and the bar tab dialogs (open, transfer, split
 * equally or by items, merge, void an item). Each shows while its CashierActivity flag is set.
 */
package com.welvavo.printingagent.ui.pos

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** An AlertDialog that shows while flag is set and clears it on dismiss or Cancel. */
@Composable
private fun FlagDialog(flag: MutableState<Boolean>, title: String, confirm: String?, onConfirm: () -> Unit, content: @Composable () -> Unit) {
    if (!flag.value) return
    AlertDialog(
        onDismissRequest = { flag.value = false },
        title = { Text(title) },
        text = { Column { content() } },
        confirmButton = { if (confirm != null) Button(onClick = onConfirm) { Text(confirm) } },
        dismissButton = { TextButton(onClick = { flag.value = false }) { Text("Cancel") } },
    )
}

@Composable
internal fun CashierActivity.PosDialogs(outlet: OutletOption) {
    val sale = selectedRefundSale.value
    FlagDialog(showRefundDialog, if (sale == null) "Choose a sale to refund" else "Refund #${sale.receiptNumber}", sale?.let { "Confirm refund" }, {
        if (sale != null) act {
            val items = refundQuantities.filter { it.value > 0 }.map { it.key to it.value }
            cashierAppRefund(refundReason.value, "cash", api, sale, items, showRefundDialog, selectedRefundSale, saleMessage)
        }
    }) {
        if (sale == null) {
            val sales = refundableSales.value
            LazyColumn(Modifier.heightIn(max = 320.dp)) {
                items(sales.size) { i ->
                    with(RefundSaleButtonContent(sales) {
                        refundQuantities.clear()
                        refundReason.value = ""
                        selectedRefundSale.value = it
                    }) { Content(i) }
                }
            }
        } else {
            LazyColumn(Modifier.heightIn(max = 320.dp)) {
                items(sale.items.size) { i -> with(RefundItemContent(sale.items, refundQuantities, busy.value)) { Content(i) } }
            }
            OutlinedTextField(refundReason.value, { refundReason.value = it }, label = { Text("Reason") })
        }
    }

    FlagDialog(showCreateCustomer, "Create customer", "Save customer", {
        act { createBarCustomer(api, outlet, newCustomerName, newCustomerPhone, barCustomerId, barCustomerName, barCustomerPhone, selectedCustomer, showCreateCustomer) }
    }) {
        OutlinedTextField(newCustomerName.value, { newCustomerName.value = it }, label = { Text("Name") }, singleLine = true)
        OutlinedTextField(newCustomerPhone.value, { newCustomerPhone.value = it }, label = { Text("Phone") }, singleLine = true)
    }

    val freeTables = barTables.value.filter { it.currentTabId == null }
    FlagDialog(showOpenBarTab, "New bar tab", "Open", {
        act { openCashierBarTab(outlet, api, barCustomerName, barCustomerPhone, barCustomerId, pendingBarTableId, showOpenBarTab, selectedBarTab, barTables, barTabs) }
    }) {
        OutlinedTextField(barCustomerName.value, { barCustomerName.value = it }, label = { Text("Customer name") }, singleLine = true)
        OutlinedTextField(barCustomerPhone.value, { barCustomerPhone.value = it }, label = { Text("Customer phone") }, singleLine = true)
        TextButton(onClick = {
            newCustomerName.value = barCustomerName.value
            newCustomerPhone.value = barCustomerPhone.value
            showCreateCustomer.value = true
        }) { Text("Create new customer") }
        freeTables.forEach { table ->
            Choice("Table ${table.number}", pendingBarTableId.value == table.id) { pendingBarTableId.value = table.id }
        }
    }

    val tab = selectedBarTab.value ?: return
    FlagDialog(showTransferBarTab, "Move tab to table", null, {}) {
        freeTables.forEach { table ->
            OutlinedButton(onClick = {
                act { transferBarTab(table.id, api, tab, outlet, showTransferBarTab, selectedBarTab, barTables, barTabs) }
            }) { Text("Table ${table.number}") }
        }
    }

    FlagDialog(showMergeBarTab, "Merge into tab", null, {}) {
        barTabs.value.filter { it.id != tab.id }.forEach { target ->
            OutlinedButton(onClick = {
                act { MergeBarTabsAction(target.id, api, outlet, tab, showMergeBarTab, selectedBarTab, barTables, barTabs)() }
            }) { Text("Into #${target.tabNumber} · ${target.customerName}") }
        }
    }

    val splitCount = remember { mutableStateOf("2") }
    FlagDialog(showSplitEqual, "Split equally", "Split", {
        act {
            SplitBarTabEqualAction(splitCount.value.toIntOrNull() ?: 2, api, tab, showSplitEqual)()
            refreshBarData(outlet, api, selectedBarTab, barTables, barTabs)
        }
    }) {
        OutlinedTextField(splitCount.value, { splitCount.value = it }, label = { Text("Number of tabs") }, singleLine = true)
    }

    val pendingItem = pendingVoidBarItem.value
    FlagDialog(showBarItemVoidDialog, "Void ${pendingItem?.productName.orEmpty()}", "Void item", {
        if (pendingItem != null) act {
            VoidBarTabItemAction(api, tab.id, pendingItem, outlet, barItemVoidReason, showBarItemVoidDialog, pendingVoidBarItem, selectedBarTab, barTables, barTabs)()
        }
    }) {
        OutlinedTextField(barItemVoidReason.value, { barItemVoidReason.value = it }, label = { Text("Reason") }, singleLine = true)
    }

    if (showSplitBarTab.value) {
        val items = tab.items.filter { !it.isVoided }
        SelectionContentLambda(
            title = "Split by items",
            subtitle = "Tap the items that move to a new tab.",
            items = items,
            enabled = !busy.value,
            message = "Moving: " + items.filter { it.id in splitItemIds.value }.joinToString { it.productName },
            onDismiss = { showSplitBarTab.value = false },
            onItemSelected = { item ->
                if (item != null) splitItemIds.value = if (item.id in splitItemIds.value) splitItemIds.value - item.id else splitItemIds.value + item.id
            },
            onConfirm = {
                act { SplitBarTabByItemsAction(api, tab, outlet, splitItemIds, showSplitBarTab, selectedBarTab, barTables, barTabs)() }
            },
            onCancel = { showSplitBarTab.value = false },
            changedFlags = 0,
        ).invoke(currentComposer, 0)
    }
}
